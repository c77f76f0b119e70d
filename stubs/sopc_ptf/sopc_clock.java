package sopc_ptf;

import java.math.BigDecimal;

import jptf.jptf_2;

/**
 * Stand-in for the host's API (the system-builder CAD program is not part of
 * this project): a "CLOCK <name>" section under the system's
 * WIZARD_SCRIPT_ARGUMENTS/CLOCKS. Its values are assignments in that section:
 * frequency (whole Hz), source, is_clock_source, display_name, source_module
 * and read_only.
 */
public class sopc_clock {

	private final jptf_2 m_node;

	public sopc_clock(jptf_2 node) {
		m_node = node;
	}

	public String get_user_name() {
		return m_node.get_data();
	}

	void set_user_name(String szName) {
		m_node.m_data = szName;
	}

	/** External, a module or another clock; null when not set. */
	public String get_clock_source() {
		return m_node.get_value("source");
	}

	/** The frequency in the unit, or null when none is set. */
	public String get_freq(String szUnits) {
		String szHz = m_node.get_value("frequency");
		return szHz == null ? null : convert_freq(szUnits, szHz);
	}

	/** Whole-Hz text in MHz, kHz or Hz; NumberFormatException on text that is no number. */
	public static String convert_freq(String szUnits, String szHz) {
		int nDigits = szUnits.equals("MHz") ? 6 : szUnits.equals("kHz") ? 3 : 0;
		return new BigDecimal(szHz).movePointLeft(nDigits).stripTrailingZeros().toPlainString();
	}

	public boolean isClockSource() {
		return is_true(m_node.get_value("is_clock_source"));
	}

	/** The display name, or the user name while none is set. */
	public String getDisplayName() {
		String szName = m_node.get_value("display_name");
		return szName == null ? get_user_name() : szName;
	}

	public void setDisplayName(String szName) {
		m_node.set_value("display_name", szName);
	}

	/** The module that makes this clock, or null while none is set. */
	public String getClockSourceModuleName() {
		return m_node.get_value("source_module");
	}

	public void setClockSourceModuleName(String szName) {
		m_node.set_value("source_module", szName);
	}

	public boolean isClockReadOnly() {
		return is_true(m_node.get_value("read_only"));
	}

	public void setClockReadOnly(boolean bReadOnly) {
		m_node.set_value("read_only", bReadOnly ? "1" : "0");
	}

	/** "1" and "true" are true. */
	static boolean is_true(String szValue) {
		return "1".equals(szValue) || "true".equalsIgnoreCase(szValue);
	}
}
