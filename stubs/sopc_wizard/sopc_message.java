package sopc_wizard;

/**
 * Stand-in for the host's API (the system-builder CAD program is not part of
 * this project): a message that a validator returns to the host.
 */
public class sopc_message {

	private final int m_level;
	private final String m_text;

	public sopc_message(int nLevel, String szText) {
		m_level = nLevel;
		m_text = szText;
	}

	/** The message as "<level>: <text>". */
	public String toString() {
		return m_level + ": " + m_text;
	}
}
