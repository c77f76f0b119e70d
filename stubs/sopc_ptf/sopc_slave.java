package sopc_ptf;

import jptf.jptf_2;

/**
 * Stand-in for the host's API (the system-builder CAD program is not part of
 * this project): a module's "SLAVE <name>" section.
 */
public class sopc_slave extends jptf_2 {

	public sopc_slave(jptf_2 node) {
		super(node);
	}

	/** SYSTEM_BUILDER_INFO/<name>, or "" when absent. */
	public String get_sbi_assignment(String szName) {
		String szValue = get_value("SYSTEM_BUILDER_INFO/" + szName);
		return szValue == null ? "" : szValue;
	}
}
