/*
 * Lists the actions a user can pick. Each has menu text, an action name, a past-tense log word and
 * a selection letter. The constructor rejects any letter that is not uppercase, so a bad constant
 * makes the enum fail to load.
 */
package beldalia;

public enum Choice {

	IGNORE("I)gnore", "Ignore", "Ignored", 'I'),
	DELETE("D)elete", "Delete", "Deleted", 'D'),
	COPY("C)opy", "Copy", "Copied", 'C'),
	COPY_FROM("Copy fR)om OVERWRITING to", "Copy from", "From copied", 'R'),
	COPY_TO("Copy T)o OVERWRITING from", "Copy to", "To copied", 'T'),
	SYNCHRONIZE("S)ynchronize time", "Synchronize time", "Time synchronized", 'S'),
	/**
	 * COPY and CREATE both use the letter 'C'.
	 */
	CREATE("C)reate", "Create", "Created", 'C'),
	EDIT("E)dit", "Edit", "Edited", 'E'),
	;

	public String message;
	public String action;
	public String actionLog;
	public char selectCharacter;
	
	Choice(String pmessage, String paction, String pactionLog, char pselectCharacter) {
		message = pmessage;
		action = paction;
		actionLog = pactionLog;
		if (!Character.isUpperCase(pselectCharacter)) {
			throw new RuntimeException("!Character.isUpperCase(pselectCharacter)");
		}
		selectCharacter = pselectCharacter;
	}

	/**
	 * Prints the action name rather than the constant name.
	 */
	@Override
	public String toString() {
		return action;
	}
}
