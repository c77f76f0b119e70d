package sopc_ptf;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jptf.jptf_2;

/**
 * Stand-in for the host's API (the system-builder CAD program is not part of
 * this project): the system, made from the file's "SYSTEM <name>" section.
 */
public class sopc_system {

	private final jptf_2 m_section;
	private final List m_modules = new Vector();
	private final List m_clocks = new Vector();

	public sopc_system(jptf_2 section) {
		m_section = section;
		for (Iterator it = section.get_children("MODULE").iterator(); it.hasNext();)
			m_modules.add(new sopc_module((jptf_2) it.next()));
		jptf_2 clocks = section.get_child_by_path("WIZARD_SCRIPT_ARGUMENTS/CLOCKS");
		if (clocks != null)
			for (Iterator it = clocks.get_children("CLOCK").iterator(); it.hasNext();)
				m_clocks.add(new sopc_clock((jptf_2) it.next()));
	}

	public Collection get_modules() {
		return m_modules;
	}

	public sopc_module get_module_by_name(String szName) {
		for (Iterator it = m_modules.iterator(); it.hasNext();) {
			sopc_module mod = (sopc_module) it.next();
			if (mod.get_data().equals(szName))
				return mod;
		}
		return null;
	}

	public sopc_clock[] get_clocks() {
		return (sopc_clock[]) m_clocks.toArray(new sopc_clock[0]);
	}

	/** The clock of that name, or null (also for a null name). */
	public sopc_clock get_clock(String szName) {
		for (Iterator it = m_clocks.iterator(); it.hasNext();) {
			sopc_clock clk = (sopc_clock) it.next();
			if (clk.get_user_name().equals(szName))
				return clk;
		}
		return null;
	}

	public void rename_clock(String szOldName, String szNewName) {
		sopc_clock clk = get_clock(szOldName);
		if (clk != null)
			clk.set_user_name(szNewName);
	}

	/** The system's WIZARD_SCRIPT_ARGUMENTS/<path>, or the default when absent. */
	public String get_wsa_assignment(String szPath, String szDefault) {
		String szValue = m_section.get_value("WIZARD_SCRIPT_ARGUMENTS/" + szPath);
		return szValue == null ? szDefault : szValue;
	}

	public boolean get_wsa_boolean(String szPath, boolean bDefault) {
		String szValue = get_wsa_assignment(szPath, null);
		return szValue == null ? bDefault : sopc_clock.is_true(szValue);
	}
}
