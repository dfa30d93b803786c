/**
 * A window whose page can be loaded again, for example after a licence was registered.
 */
public interface Reloadable {
	/**
	 * Registration never calls this, since nothing is ever registered.
	 */
	void reload();
}
