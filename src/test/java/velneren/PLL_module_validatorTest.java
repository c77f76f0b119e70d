/*
 * JUnit tests that build small systems from inline PTF text, run PLL_module_validator on the
 * module "pll", and check both its returned messages and the changes it makes to the system's
 * clocks and module settings. Every system has the same PLL, with clock sources c0 and e0 and a 50
 * MHz input clock. Each test changes only the system's WIZARD_SCRIPT_ARGUMENTS, the PLL's
 * Clock_Source and any extra modules. The last tests call the name helpers and
 * changeFrequencyPrecision directly.
 */
package velneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Test;

import jptf.jptf_2;
import sopc_ptf.sopc_clock;
import sopc_ptf.sopc_system;
import sopc_ptf.sopc_validator_interface;

public class PLL_module_validatorTest {

	/**
	 * An external clock at 50000000 Hz, equal to the PLL's clock_freq, so systems built with it
	 * raise no frequency mismatch.
	 */
	private static final String CLK = "CLOCK clk { frequency = 50000000; source = External; }";

	/** A system whose PLL "pll" (clocks c0, e0, 50 MHz inclock) is fed by szClockSource. */
	private static sopc_system system(String szWsa, String szClockSource, String szModules) throws Exception {
		// szWsa goes inside the system's WIZARD_SCRIPT_ARGUMENTS, so callers put CLOCKS and device
		// settings there; szModules follow the PLL as sibling MODULE sections.
		return new sopc_system(jptf_2.read("SYSTEM sys { WIZARD_SCRIPT_ARGUMENTS { " + szWsa + " }"
				+ " MODULE pll { SYSTEM_BUILDER_INFO { Clock_Source = \"" + szClockSource + "\"; }"
				+ " WIZARD_SCRIPT_ARGUMENTS { CLOCK_SOURCES { CLOCK_SOURCE c0 { } CLOCK_SOURCE e0 { } }"
				+ " CLOCK_INFO { CLOCK { clock_freq = 50000000; } } } } " + szModules + " }")
				.get_child_by_path("SYSTEM"));
	}

	private static Collection validate(sopc_system sys) {
		sopc_validator_interface validator = new PLL_module_validator();
		return (Collection) validator.validate_module(sys, sys.get_module_by_name("pll"));
	}

	@Test
	public void orphaned_clocks_are_renamed_until_one_stands_under_its_system_name() throws Exception {
		// old_c0 names a source module other than the PLL and matches its c0 output, so it is
		// expected to become pll_c0 with the display name "c0 from pll" and keep its place after
		// clk.
		sopc_system sys = system("CLOCKS { " + CLK + " CLOCK old_c0 { source_module = old; } }", "clk", "");
		assertTrue(validate(sys).isEmpty());
		assertNull(sys.get_clock("old_c0"));
		assertEquals("c0 from pll", sys.get_clock("pll_c0").getDisplayName());
		assertEquals("clk", sys.get_clocks()[0].get_user_name());

		// Here pll_e0 already stands under a PLL system name, so the orphan old_c0 is expected to
		// keep its name, third after clk and pll_e0.
		sys = system("CLOCKS { " + CLK + " CLOCK pll_e0 { } CLOCK old_c0 { source_module = old; } }", "clk", "");
		validate(sys);
		assertEquals("old_c0", sys.get_clocks()[2].get_user_name());

		// An orphan whose suffix x9 names none of the PLL's clock sources is expected to stay
		// unchanged.
		sys = system("CLOCKS { " + CLK + " CLOCK old_x9 { source_module = old; } }", "clk", "");
		validate(sys);
		assertEquals("old_x9", sys.get_clocks()[1].get_user_name());
	}

	@Test
	public void pll_clocks_become_read_only_with_the_pll_as_source_module() throws Exception {
		// A clock already named for the PLL is expected to become read-only and record pll as its
		// source module, while the external clk still has none.
		sopc_system sys = system("CLOCKS { " + CLK + " CLOCK pll_c0 { } }", "clk", "");
		validate(sys);
		assertTrue(sys.get_clock("pll_c0").isClockReadOnly());
		assertEquals("pll", sys.get_clock("pll_c0").getClockSourceModuleName());
		assertEquals(null, sys.get_clock("clk").getClockSourceModuleName());
	}

	@Test
	public void frequency_mismatch_is_a_level_2_message() throws Exception {
		// A 40 MHz clk against the PLL's 50 MHz clock_freq must give exactly one message, at level
		// 2, as the "<level>: " prefix shows.
		Collection messages = validate(system("CLOCKS { CLOCK clk { frequency = 40000000; } }", "clk", ""));
		assertEquals(1, messages.size());
		assertTrue(messages.iterator().next().toString().startsWith("2: "));
		// 50000000.0 Hz equals 50000000 as a number, so a difference only in decimals must not
		// count as a mismatch.
		assertTrue(validate(system("CLOCKS { CLOCK clk { frequency = 50000000.0; } }", "clk", "")).isEmpty());
	}

	private static int family_messages(String szDeviceId, String szHardCopy, String szModuleFamily) throws Exception {
		// Returns the number of messages for a system with this device family and HardCopy flag,
		// where the PLL claims szModuleFamily as its intended family.
		sopc_system sys = system("device_family_id = " + szDeviceId + "; hardcopy_compatible = " + szHardCopy
				+ "; CLOCKS { " + CLK + " }", "clk", "");
		// set_value creates the missing nested sections of this path under the PLL's module node.
		sys.get_module_by_name("pll").set_value("WIZARD_SCRIPT_ARGUMENTS/CNX_INFO/CONSTANT/STRING/INTENDED_DEVICE_FAMILY", szModuleFamily);
		return validate(sys).size();
	}

	@Test
	public void device_family_is_checked_with_its_equivalences() throws Exception {
		// A Cyclone II PLL in a Stratix II system gives one message; a matching family gives none.
		assertEquals(1, family_messages("STRATIXII", "0", "Cyclone II"));
		assertEquals(0, family_messages("STRATIXII", "0", "Stratix II"));
		// An unknown system family gives no message, so only known families are compared.
		assertEquals(0, family_messages("NOSUCHFAMILY", "0", "Cyclone II"));
		// HardCopy parts pass only when hardcopy_compatible is "1" or "true", as the "0" cases
		// show.
		assertEquals(0, family_messages("STRATIXII", "1", "HardCopy II"));
		assertEquals(1, family_messages("STRATIXII", "0", "HardCopy II"));
		assertEquals(0, family_messages("STRATIX", "true", "HardCopy Stratix"));
		assertEquals(0, family_messages("STRATIXIII", "1", "HardCopy III"));
		assertEquals(1, family_messages("STRATIXIII", "0", "HardCopy III"));
		// ArriaGX passes in a Stratix II GX system but not in a Stratix one.
		assertEquals(0, family_messages("STRATIXIIGX", "0", "ArriaGX"));
		assertEquals(1, family_messages("STRATIX", "0", "ArriaGX"));
	}

	@Test
	public void a_module_clocked_from_an_e_clock_is_reported_once() throws Exception {
		// cpu and dma both run on out, which is fed by pll_e0; exactly one message naming pll_e0
		// in bold is expected, not one per module.
		String szModules = "MODULE cpu { SYSTEM_BUILDER_INFO { Clock_Source = out; } }"
				+ " MODULE dma { SYSTEM_BUILDER_INFO { Clock_Source = out; } }";
		Collection messages = validate(system("CLOCKS { " + CLK + " CLOCK pll_e0 { } CLOCK out { source = pll_e0; } }", "clk", szModules));
		assertEquals(1, messages.size());
		assertTrue(messages.iterator().next().toString().contains("<b>pll_e0</b>"));
	}

	@Test
	public void a_pll_fed_by_its_own_clock_is_reported_and_its_clock_source_cleared() throws Exception {
		// The PLL is fed by its own output pll_c0; this must be reported as an invalid clock, and
		// the PLL's Clock_Source cleared so that it reads back as "".
		sopc_system sys = system("CLOCKS { CLOCK pll_c0 { frequency = 50000000; } }", "pll_c0", "");
		Collection messages = validate(sys);
		assertEquals(1, messages.size());
		assertTrue(messages.iterator().next().toString().contains("Has invalid clock"));
		assertEquals("", sys.get_module_by_name("pll").get_sbi_assignment("Clock_Source"));
	}

	@Test
	public void a_missing_or_empty_input_clock_is_reported() throws Exception {
		// A Clock_Source that names no clock gives one message with that name in bold; an empty
		// Clock_Source also gives one message.
		Collection messages = validate(system("CLOCKS { " + CLK + " }", "nosuch", ""));
		assertEquals(1, messages.size());
		assertTrue(messages.iterator().next().toString().contains("<b>nosuch</b> is not found"));
		assertEquals(1, validate(system("CLOCKS { " + CLK + " }", "", "")).size());
	}

	@Test
	public void clock_and_display_names_in_system() {
		// The system clock name joins module and source with "_"; the display name turns pll_c0
		// back into "c0 from pll".
		assertEquals("pll_c0", PLL_module_validator.to_clock_name_in_system("c0", "pll"));
		assertEquals("c0 from pll", PLL_module_validator.to_display_name_in_system("pll_c0", "pll"));
	}

	@Test
	public void frequency_precision_follows_the_unit() {
		// "50" and "50.0" both come out with six decimals in MHz, so they compare equal.
		assertEquals("50.000000", PLL_update_clock_source.changeFrequencyPrecision("50", "MHz"));
		assertEquals("50.000000", PLL_update_clock_source.changeFrequencyPrecision("50.0", "MHz"));
		assertEquals("50000.000", PLL_update_clock_source.changeFrequencyPrecision("50000", "kHz"));
		// Empty text is returned as it is and is not parsed.
		assertEquals("", PLL_update_clock_source.changeFrequencyPrecision("", "MHz"));
	}

	@Test(expected = NumberFormatException.class)
	public void frequency_precision_refuses_text_that_is_no_number() {
		// The NumberFormatException comes from the BigDecimal constructor when it parses "fast".
		PLL_update_clock_source.changeFrequencyPrecision("fast", "MHz");
	}
}
