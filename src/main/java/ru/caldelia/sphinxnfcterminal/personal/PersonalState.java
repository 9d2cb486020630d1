package ru.caldelia.sphinxnfcterminal.personal;

public class PersonalState {

	private static int sValue;

	public static final int ACTUAL = sValue = 0 + 1;
	public static final int OUTDATED = sValue = ACTUAL + 1;

	private PersonalState() {
	}

}
