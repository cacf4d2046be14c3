package wellefen;

/**
 * Stand-in for the game site's player session, which this machine can't have: it prints each
 * command and each cash-out to standard output, one line each.
 */
public class User {
	public void runCommand(String strCommand) {
		System.out.println(strCommand);
	}

	public void cashOut(int nScore) {
		System.out.println("CASH OUT " + nScore);
	}
}
