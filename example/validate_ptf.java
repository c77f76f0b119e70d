/*
 * Reads a PTF system file, runs the PLL module validator on every module named after the file, and
 * prints each module's messages and then the system's clock table. The validator works on the one
 * shared sopc_system, so the clock table printed after a module shows any renames or read-only
 * flags that validation made.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;

import jptf.jptf_2;
import sopc_ptf.sopc_clock;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;
import sopc_ptf.sopc_validator_interface;
import velneren.PLL_module_validator;

/**
 * Does the host's part: reads a system file, calls the PLL validator on each
 * module named, and prints its messages and the system's clocks.
 * Usage: validate_ptf <file.ptf> <module>...
 */
public class validate_ptf {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: validate_ptf <file.ptf> <module>...");
			System.exit(1);
		}
		jptf_2 file = jptf_2.read(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
		sopc_system sys = new sopc_system(file.get_child_by_path("SYSTEM"));
		sopc_validator_interface validator = new PLL_module_validator();
		for (int i = 1; i < args.length; i++) {
			sopc_module mod = sys.get_module_by_name(args[i]);
			if (mod == null) {
				System.out.println("no module " + args[i] + " in " + args[0]);
				continue;
			}
			// validate_module is typed Object; the cast expects a Collection whose items print as
			// "<level>: <text>".
			Collection messages = (Collection) validator.validate_module(sys, mod);
			for (Iterator it = messages.iterator(); it.hasNext();)
				System.out.println(it.next());
			sopc_clock[] clocks = sys.get_clocks();
			for (int c = 0; c < clocks.length; c++)
				System.out.println(clocks[c].get_user_name() + " | " + clocks[c].getDisplayName()
						+ " | read-only=" + clocks[c].isClockReadOnly()
						+ " | source module=" + clocks[c].getClockSourceModuleName());
		}
	}
}
