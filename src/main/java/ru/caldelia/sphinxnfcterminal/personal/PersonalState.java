/*
 * Int constants ACTUAL and OUTDATED for a personal-data state; the private constructor blocks
 * instances.
 */
package ru.caldelia.sphinxnfcterminal.personal;

public class PersonalState {

	public static final int ACTUAL = 1;
	public static final int OUTDATED = 2;

	private PersonalState() {
	}

}
