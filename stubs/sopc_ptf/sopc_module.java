package sopc_ptf;

import java.util.Iterator;

import jptf.jptf_2;

/**
 * Stand-in for the host's API (the system-builder CAD program is not part of
 * this project): a "MODULE <name>" section of the system.
 */
public class sopc_module extends sopc_slave {

	public sopc_module(jptf_2 node) {
		super(node);
	}

	/** The "SLAVE <name>" section, or null. */
	public sopc_slave get_slave_by_name(String szName) {
		for (Iterator it = get_children("SLAVE").iterator(); it.hasNext();) {
			jptf_2 slave = (jptf_2) it.next();
			if (szName.equals(slave.get_data()))
				return new sopc_slave(slave);
		}
		return null;
	}

	public void set_sbi_assignment(String szName, String szValue) {
		set_value("SYSTEM_BUILDER_INFO/" + szName, szValue);
	}

	/** WIZARD_SCRIPT_ARGUMENTS/<path>, or null when absent. */
	public String get_wsa_assignment(String szPath) {
		return get_value("WIZARD_SCRIPT_ARGUMENTS/" + szPath);
	}

	public String get_wsa_assignment(String szPath, String szDefault) {
		String szValue = get_wsa_assignment(szPath);
		return szValue == null ? szDefault : szValue;
	}

	public String get_clock_source() {
		return get_sbi_assignment("Clock_Source");
	}
}
