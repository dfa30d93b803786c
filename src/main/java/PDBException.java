/**
 * A backup's data could not be taken into a program's store.
 */
public class PDBException extends Exception {
	/**
	 * For failures described by text alone.
	 */
	public PDBException(String message) {
		super(message);
	}

	/**
	 * Wraps the failure that stopped an import, as PDBVM.sync does.
	 */
	public PDBException(Throwable cause) {
		super(cause);
	}
}
