package dje073.android.audiorecorder;

/**
 * Param class
 *
 */
class Param {

	/**
	 * Image
	 */
	int Img_;
	
	/**
	 * Id
	 */
	int id_;
	
	/**
	 * Title
	 */
	String Titre_;

	/**
	 * Package
	 */
	String Package_;

	/**
	 * Item is selected
	 */
	boolean bSelected_;

	/**
	 * Item is enabled
	 */
	boolean bEnabled_;

	/**
	 * Class constructor with image, title, "is selected" and "is enabled" parameters
	 * @param Img Image
	 * @param Titre Title
	 * @param bSelected "Is selected"
	 * @param bEnabled "Is enabled"
	 */
	Param(int Img, String Titre, boolean bSelected, boolean bEnabled) {
		Img_ = Img;
		// -1 marks an item built without an id; only the two constructors taking an id set a real
		// one.
		id_ = -1;
		Titre_=Titre;
		// An empty package makes ParamAdapter draw the image through the application's current
		// skin manager.
		Package_="";
		bSelected_ = bSelected;
		bEnabled_ = bEnabled;
	}

	/**
	 * Class constructor with package, image, title, "is selected" and "is enabled" parameters
	 * @param Package Package name
	 * @param Img Image
	 * @param Titre Title
	 * @param bSelected "Is selected"
	 * @param bEnabled "Is enabled"
	 */
	Param(String Package, int Img, String Titre, boolean bSelected, boolean bEnabled) {
		Img_ = Img;
		id_ = -1;
		Titre_=Titre;
		// Any package other than the active skin's makes ParamAdapter load the image through a
		// temporary SkinManager for that package.
		Package_=Package;
		bSelected_ = bSelected;
		bEnabled_ = bEnabled;
	}

	/**
	 * Class constructor with image, id, title and "is selected" parameters
	 * @param Img Image
	 * @param id Id
	 * @param Titre Title
	 * @param bSelected "Is selected"
	 */
	Param(int Img, int id, String Titre, boolean bSelected) {
		Img_ = Img;
		id_ = id;
		Titre_=Titre;
		Package_="";
		bSelected_ = bSelected;
		// Items built with an id are always enabled.
		bEnabled_ = true;
	}

	/**
	 * Class constructor with package, image, id, title and "is selected" parameters
	 * @param Package Package name
	 * @param Img Image
	 * @param id Id
	 * @param Titre Title
	 * @param bSelected "Is selected"
	 */
	Param(String Package, int Img, int id, String Titre, boolean bSelected) {
		Img_ = Img;
		id_ = id;
		Titre_=Titre;
		Package_=Package;
		bSelected_ = bSelected;
		bEnabled_ = true;
	}
}
