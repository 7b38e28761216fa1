/*
 * Settings row that adds a label and a current value to a Param, always passing false as the
 * Param's last constructor argument.
 */
package dje073.android.audiorecorder;

/**
 * Row of a settings list: a Param with a label and the current value.
 */
class ParamSettings extends Param {

	/**
	 * Label
	 */
	String Label_;

	/**
	 * Current value
	 */
	String Valeur_;

	ParamSettings(String Package, int Img, int id, String Titre, String Label, String Valeur) {
		super(Package, Img, id, Titre, false);
		Label_ = Label;
		Valeur_ = Valeur;
	}
}
