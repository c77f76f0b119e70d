package velneren;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jptf.jptf_2;

import sopc_ptf.sopc_clock;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;
import sopc_ptf.sopc_validator_interface;

import sopc_wizard.sopc_message;

/**
 * This class contains PLL module specific validation rules, used through
 * the sopc_validator_interface.
 */
public class PLL_module_validator implements sopc_validator_interface {

	/**
	 * Keys are device_family_id values (upper case, no spaces); values are family names with
	 * spaces. An id not listed here yields null, which skips the device family check in case 2.
	 */
	private static final Map hmDeviceMapping = new HashMap();
	
	static {
		hmDeviceMapping.put("CYCLONE","Cyclone");
		hmDeviceMapping.put("CYCLONEII","Cyclone II");
		hmDeviceMapping.put("CYCLONEIII","Cyclone III");
		hmDeviceMapping.put("STRATIX","Stratix");
		hmDeviceMapping.put("STRATIXGX","Stratix GX");
		hmDeviceMapping.put("STRATIXII","Stratix II");
		hmDeviceMapping.put("STRATIXIII","Stratix III");
		hmDeviceMapping.put("STRATIXIIGX","Stratix II GX");
	}

    /**
     * Validate the PLL module in the context of the SOPC system.
     */
	public Object validate_module(sopc_system sys, sopc_module mod)
	{
		// Rename PLL clocks that are generated from this pll module in the context of the SOPC builder system
		rename_clocks(sys, mod);
		
		// Update the clocks that is being applicable to this pll module
		// This is only for in-memory and it doesn't modify the PTF file	
		update_inmemory_pll_clocks( sys, mod);
		
		// Validate the PLL module parameters and clock connectivity
		return validate_pll_module( sys, mod);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Renames PLL clocks to names of the form <module name>_<clock name>, so that
	 * the clocks output by each PLL in the system can be told apart.
	 * 
	 * Clocks are only renamed when none of this PLL's clocks already exists in the
	 * system under its system name.
	 * 
	 */
	private void rename_clocks(sopc_system sys, sopc_module mod) {
		
		// Determine if this PLL's clocks have already been renamed
		boolean bRenameClocks = true;
		
		// Instantiate a vector of PLL clocks as they are named in PLL's HDL
		List vClkPLLNames = new Vector();
		
		// This is a vector that contains all PLL clocks
		Vector vClkSources = get_module_clock_sources(mod);
		// This name must be the same one update_inmemory_pll_clocks uses, so that clocks renamed
		// here are found there under the same system name.
		String szPllDisplayName = get_module_name(mod);
		
		// Fill in vector of clock names as they are named in PLL HDL
		if (vClkSources != null) {
			Iterator it = vClkSources.iterator();
			while (it.hasNext()) {
				jptf_2 tvp = (jptf_2) it.next();
				String szClockName = tvp.get_data();
				vClkPLLNames.add(szClockName);
				String szClockNameinSystem = to_clock_name_in_system(szClockName,szPllDisplayName);
				sopc_clock clk = sys.get_clock(szClockNameinSystem);
				if (clk != null)
				{
					// A pll clock already exists under its system name, so this pll has
					// already been renamed and we do not need to rename clocks for this module.
					bRenameClocks = false;
					// One clock found under its system name is enough to skip renaming.
					// vClkPLLNames may then be incomplete, but it is only used when renaming goes
					// ahead.
					break;
				}
			}
		}
		
		if (bRenameClocks) {
			// go through all clocks whose source module is no longer found in the system
			sopc_clock clocks[] = sys.get_clocks();
			for ( int i = 0; i < clocks.length; i++ ) {
				sopc_clock clk = clocks[i];
				// Every clock whose source module name no longer resolves to a module, and whose
				// name holds one of this PLL's HDL clock names, is renamed with this PLL's prefix.
				// Clocks with no source module name are left alone.
				if (clk.getClockSourceModuleName() != null && sys.get_module_by_name(clk.getClockSourceModuleName()) == null)
				{
					// Rename this clock

					String szOldClockName = clk.get_user_name();
					// This gets the last HDL clock name found inside the old name, or null when
					// none matches.
					String szClockNameinModule = get_clock_name_in_module(clk.get_user_name(),vClkPLLNames);
					if (szClockNameinModule == null)
						continue;
					// Upon returning, the szClockNameinModule object will be reworked into szClockNameinSystem
					String szClockNameinSystem = to_clock_name_in_system(szClockNameinModule,szPllDisplayName);
					// update the clock name
					sys.rename_clock(szOldClockName, szClockNameinSystem);
					
					// The clock is fetched by its new name to set its display name. Nothing is set
					// if no clock exists under that name.
					sopc_clock renamedClock = sys.get_clock(szClockNameinSystem);
					if (renamedClock != null)
						renamedClock.setDisplayName(to_display_name_in_system(szClockNameinSystem,szPllDisplayName));
					
				}
			}
		}
	}
	
	/**
	 * finds and returns a clock name as it is defined in the PLL module HDL
	 * Note that if a clock name exist in the form 'SYS_pll_clkin_1' and the module
	 * name is called 'SYS_pll', then the string returned will be
	 * 		pll_clkin_1 
	 * Clock names that follow this convention are intended to have a
	 * leading module name.
	 * @param szClockName - The name of the clock
	 * @param vectPLLNames - A vector containing the clock names in the PLL's HDL
	 * @return - string containing clock name in PLL HDL
	 * 
	 */	
	private String get_clock_name_in_module( String szClockName, List vectPLLNames )
	{
		String szMatchString = null;

		if (vectPLLNames != null)
			for (Iterator it = vectPLLNames.iterator(); it.hasNext();){
				String szString = (String)it.next();
				int nLastIndex = szClockName.lastIndexOf(szString);
				// A match must start after index 1, so a name found at index 0 or 1, or not found
				// (-1), is ignored. A later match replaces an earlier one. Example:
				// "SYS_pll_clkin_1" contains "pll_clkin_1" at index 4, so it matches.
				if( nLastIndex > 1 ) 
				{
					szMatchString = szString;
				}
			}
		return szMatchString;
	}
	
	/**
	 * Takes in a clock name in the context of the system and changes it to something
	 * that is more meaningful to display, with the leading PLL name removed.
	 * 
	 * @param szClockNameinSystem
	 * @param szPllDisplayName
	 * @return String containing the new name of the clock. The new name will be of the
	 * form <clock name> from <PLL name> unless the the <PLL name> is already contained
	 * within the <clock name>.
	 */
	public static String to_display_name_in_system( String szClockNameinSystem, String szPllDisplayName )
	{
		// This drops the first length+1 characters, taken to be "<pll>_". Example: "pll_c0" with
		// "pll" gives "c0". A name shorter than that throws StringIndexOutOfBoundsException.
		String szClockDisplayName = szClockNameinSystem.substring(szPllDisplayName.length()+1);
		StringBuffer sb = new StringBuffer(szClockDisplayName);
		
		// Check if the preceded PLL module name is already part of the clock name,
		// in which we only have to append the same expression
		if( ( szClockNameinSystem.indexOf(szPllDisplayName) ) != 1 ) {
			sb.append(" from ");
			sb.append(szPllDisplayName);
		}
		return sb.toString();
	}
	
	
    /**
     * Transforms the incoming string (typically a pll clock name as it is defined
     * in a pll module's HDL) and turns it into a string that is in the form
     * of <module name>_<clock name>
     * @param szClockNameinModule - a pll clock name as it is defined in HDL
     * @param szPllDisplayName - a pll module's name
     * @return A string in the form <module name>_<clock name>
     */ 
	public static String to_clock_name_in_system(String szClockNameinModule, String szPllDisplayName)
	{
		StringBuffer sbClockNameinSystem = new StringBuffer(szClockNameinModule);
		
		// Check if the preceded PLL module name is already part of the clock name,
		// in which we only have to append the same expression
		if( ( szClockNameinModule.indexOf(szPllDisplayName) ) != 1 ) {
			sbClockNameinSystem = new StringBuffer(szPllDisplayName);
			sbClockNameinSystem.append("_");
			sbClockNameinSystem.append(szClockNameinModule);
		}
		return sbClockNameinSystem.toString();
	}
	
	/**
	 * validate the PLL module
	 * 
	 * Validatation that is done here includes
	 * 		Checking clock frequency mismatch
	 * 		Checking device family IDs
	 * 		Checking for clock domain violations
	 * 		Cheking for clock source parameter errors,
	 * 		
	 *  Each of these checks will be listed below in the
	 *  module that performs that validation function.
	 * @param sys
	 * @param pll
	 * @return collection of sopc_message objects
	 */
	private Object validate_pll_module(sopc_system sys, sopc_module pll)
	{
		Collection messages = new Vector();
		StringBuffer sb = new StringBuffer();

		// Get pll module and clock source name
		String szModuleName = get_module_name( pll );
		String szClockSource = "";

		// The slave "s1" assignment is read first. The module-level Clock_Source is the fallback
		// when it is empty.
		sopc_slave pllsslave = pll.get_slave_by_name("s1");
		if( pllsslave != null )
		{
			// get clock source from slave's SBI assignments (to remain compatible to previous QS)
			szClockSource = pllsslave.get_sbi_assignment("Clock_Source");
		}
			if( szClockSource.equals("") )
			{
				szClockSource = pll.get_sbi_assignment("Clock_Source");
			}
		
		// Get clock object based on clock source name
		sopc_clock clk = sys.get_clock( szClockSource );
		
		// Do a sanity check of PLL validation (including parameter consistency checking)
		for( int nCheck = 1; nCheck <= 5; nCheck++ )
		{
			// The checks always run in order 1 to 5, so messages come out in that order.
			switch( nCheck )
			{
				case 1: 
				{
					// A missing clock is reported by the clock source check below
					if( clk == null )
						break;

					// Check for clock frequency mismatch between clock driving the PLL module and the PLL inclock.
					String szDrivingFreq = clk.get_freq("MHz");
			        String szInclkFrequency="";
					
					try {
				        String szFrequency = pll.get_wsa_assignment("CLOCK_INFO/CLOCK/clock_freq");
				        {
				        	// A negative frequency is blanked. Text that is not an integer throws
				        	// NumberFormatException, which is caught below and leaves the inclock
				        	// frequency empty.
				        	if( Long.parseLong(szFrequency) < 0 )
				        	{
				        		szFrequency = "";
				        	} 
				        	else
				        	{
				        		szFrequency = sopc_clock.convert_freq( "MHz", szFrequency );
			        		}
				        	// Bring both frequencies to the same precision
				        	szInclkFrequency = PLL_update_clock_source.changeFrequencyPrecision( szFrequency, "MHz" );
				        	
				        	// Both sides are brought to the same precision so that equals()
				        	// compares values, not formatting.
				        	szDrivingFreq = PLL_update_clock_source.changeFrequencyPrecision( szDrivingFreq, "MHz" );
				        }
					}
					catch( NumberFormatException e )
					{
				        // Encountered invalid input frequency, 
				        // changing the frequency text to empty
				        szInclkFrequency = "";
					}

					
					if( szInclkFrequency != null )
					{
						// A frequency mismatch is reported with level 2; the other checks use
						// level 1.
						if (( szDrivingFreq != null) && !(szDrivingFreq.equals(szInclkFrequency)))
						{
							// log the warning
							messages.add(new sopc_message(2,(sb.append("<b>").append(szModuleName).append(":</b>")
									.append(" Clock ").append("<b>").append(szClockSource).append("</b>")
									.append(" of frequency ").append("<b>").append(szDrivingFreq).append(" MHz</b>")
									.append(" driving the PLL module conflicts with ").append(" the PLL inclock of frequency ")
									.append("<b>").append(szInclkFrequency).append(" MHz</b>.")
									.append(" Please change the assigned clock or reparameterize PLL ").append("<b>")
									.append(szModuleName).append("</b>.").toString())));
							// sb is shared by all checks, so it is reset after each message to
							// keep messages from running together.
							sb.setLength(0);
						}
					}
				}
				break;
					
				case 2: // Check for device family consistency between sopc_system and sopc_module
				{
					String modDeviceFam = pll.get_wsa_assignment("CNX_INFO/CONSTANT/STRING/INTENDED_DEVICE_FAMILY", "");
					
					String szSystemDevFamily = "";
					try {
						// An unmapped id gives null, which skips the comparison. If a
						// RuntimeException is thrown, the family stays "" and still takes part in
						// the comparison.
						szSystemDevFamily = (String) hmDeviceMapping.get(sys.get_wsa_assignment("device_family_id", ""));
					} catch (RuntimeException re) {

					}
					
					if( szSystemDevFamily != null && modDeviceFam != null) {
	  				  // Whitespace is stripped so "Stratix II" from the map equals "StratixII"
	  				  // from the module.
	  				  szSystemDevFamily = szSystemDevFamily.replaceAll("\\s*","");
	  				  modDeviceFam = modDeviceFam.replaceAll("\\s*","");
	  				  
					  // A HardCopy module family counts as its Stratix counterpart only when the
					  // system is flagged hardcopy_compatible.
					  boolean bHardCopyCompatibilityII = szSystemDevFamily.equalsIgnoreCase("StratixII");
					  bHardCopyCompatibilityII = bHardCopyCompatibilityII && (sys.get_wsa_boolean( "hardcopy_compatible", false ));
					  
					  if( modDeviceFam.equalsIgnoreCase("HardCopyII") && bHardCopyCompatibilityII )
						  modDeviceFam = "StratixII";
					  
					  boolean bHardCopyCompatibility = szSystemDevFamily.equalsIgnoreCase("Stratix");
					  bHardCopyCompatibility = bHardCopyCompatibility && ( sys.get_wsa_boolean( "hardcopy_compatible", false ));
					  
					  if( modDeviceFam.equalsIgnoreCase("HardCopyStratix") && bHardCopyCompatibility)
						  modDeviceFam = "Stratix";

					  boolean bHardCopyCompatibilityIII = szSystemDevFamily.equalsIgnoreCase("StratixIII");
					  bHardCopyCompatibilityIII = bHardCopyCompatibilityIII && (sys.get_wsa_boolean( "hardcopy_compatible", false ));
					  
					  if( modDeviceFam.equalsIgnoreCase("HardCopyIII") && bHardCopyCompatibilityIII)
						  modDeviceFam = "StratixIII";

					  boolean bHardCopyCompatibilityIV = szSystemDevFamily.equalsIgnoreCase("StratixIV");
					  bHardCopyCompatibilityIV = bHardCopyCompatibilityIV && (sys.get_wsa_boolean( "hardcopy_compatible", false ));
					  
					  if( modDeviceFam.equalsIgnoreCase("HardCopyIV") && bHardCopyCompatibilityIV)
						  modDeviceFam = "StratixIV";
					  
					  // ArriaGX is accepted for a StratixIIGX system without checking the hardcopy
					  // flag.
					  if( modDeviceFam.equalsIgnoreCase("ArriaGX") && szSystemDevFamily.equalsIgnoreCase("StratixIIGX") )
					  {
	    					  modDeviceFam = "StratixIIGX";
					  }
					}
						if( szSystemDevFamily != null && modDeviceFam != null && !szSystemDevFamily.equalsIgnoreCase(modDeviceFam))
						{
							messages.add(new sopc_message(1,(sb.append("<b>").append(szModuleName).append(":</b>")
									.append(" Targetted System Device Family ").append("<b>").append(szSystemDevFamily).append("</b> ")
									.append(" mismatches device family ").append("<b>").append(modDeviceFam).append("</b>")
									.append(" for PLL <b>").append(szModuleName).append("</b>.")
									.append(" Please reparameterize PLL ").append("<b>").append(szModuleName).append("</b>.").toString())));
								sb.setLength(0);
						}
				}
				break;
				
				case 3: // Check for clock domain violations
				{
					// Collect the clocks whose source matches <module name>_e<number>
					String szRegExpression = new StringBuffer().append(szModuleName).append("_e[0-9]+").toString();
					sopc_clock clks[] = sys.get_clocks();
					Map mClockSourceModName = new HashMap();
					for( int nClocks = 0; nClocks < clks.length; nClocks++ )
					{
						sopc_clock currentClock = clks[nClocks];

						if( currentClock != null
								&& !currentClock.isClockSource()
								&& ( currentClock.get_clock_source() != null )
								&& !"External".equals(currentClock.get_clock_source())
								&& currentClock.get_clock_source().matches(szRegExpression) )
						{
							// The key is the clock's user name and the value is its source, so
							// modules can be looked up by the clock name they use.
							mClockSourceModName.put(currentClock.get_user_name(), currentClock.get_clock_source());
						}
					}
					
					// Report the first module that is clocked by one of these clocks
					if( sys.get_modules() != null )
						for (Iterator iterator = sys.get_modules().iterator(); iterator.hasNext();) {
							Object objMod = iterator.next();
							if( objMod instanceof sopc_module )
							{
								sopc_module sopcCurrModule = (sopc_module)objMod;
								String szCurrSlaveClockIn = sopcCurrModule.get_clock_source();
								if( mClockSourceModName.containsKey(szCurrSlaveClockIn)) 
								{
									String szCrossDomainClk = "";
									if (mClockSourceModName.get(szCurrSlaveClockIn) instanceof String) {
										sopc_clock clockObj = sys.get_clock((String) mClockSourceModName.get(szCurrSlaveClockIn));
										if (clockObj != null)
											szCrossDomainClk = clockObj.getDisplayName();
									}
									messages.add(new sopc_message(1,(sb.append("<b>").append(szModuleName).append(":</b>")
											.append(" Clock source ").append(" <b>").append(szCrossDomainClk).append("</b>")
											.append(" cannot be used as a clock source to internal logic. ")
											.append(" Please select a valid clock source for clock ").append("<b>").append(szCurrSlaveClockIn).append("</b>.").toString())));
									sb.setLength(0);
									// This leaves the module loop, so this check gives at most one
									// message per PLL.
									break;
								}
							}
						}
				}break;
				
				case 4: // clock source check
				{
					if( clk != null && clk.getClockSourceModuleName() != null &&
							clk.getClockSourceModuleName().equals( szModuleName ))
					{
						messages.add(new sopc_message(1,(sb.append("<b>").append(szModuleName).append(":</b>").
								append(" Has invalid clock ").append(" <b>").append(szClockSource).append("</b>").
								append(" as the module input clock.").toString())));
						sb.setLength(0);
						// The PLL is fed by one of its own clocks, so its input assignment is
						// cleared. clk is not fetched again, so check 5 does not report it as
						// missing.
						pll.set_sbi_assignment("Clock_Source", "");
					}
				}
				break;
				
				case 5: // Validate that the PLL INCLOCK source can be found
				{
					// A null clk also skipped check 1, so a missing input clock is reported only
					// here.
					if( clk == null )
					{
						messages.add(new sopc_message(1,(sb.append("<b>").append(szModuleName).append(":</b>").
								append(" Requires clock  ").append(" <b>").append(szClockSource).append("</b>").
								append(" is not found in the system.").toString())));
						sb.setLength(0);
					}
				}
				break;
			}
		}
		return messages;
	}
	
	/**
	 * Update the clocks generated from this PLL to make them read only
	 * This is in-memory only and the PTF file will not be modified
	 * @param sys
	 * @param pll
	 */
	private void update_inmemory_pll_clocks(sopc_system sys, sopc_module pll )
	{
		// This is a vector that contains all PLL clocks
		Vector vClkSources = get_module_clock_sources(pll);
		String szPllDisplayName = get_module_name(pll);
		
		// Look up each PLL clock under its system name
		if (vClkSources != null) {
			Iterator it = vClkSources.iterator();
			while (it.hasNext()) {
				jptf_2 tvp = (jptf_2) it.next();
				String szClockName = tvp.get_data();
				szClockName = to_clock_name_in_system(szClockName,szPllDisplayName);
				// Just need to do a sanity check
				if ( szClockName != null && sys.get_clock(szClockName) != null)
				{
					// Make it read only
					sys.get_clock(szClockName).setClockReadOnly(true);
					// Marking the source module lets rename_clocks tell later whether this clock's
					// PLL still exists.
					sys.get_clock(szClockName).setClockSourceModuleName(pll.m_data);

				}
			}
		}
	}
	
	private static String get_module_name( sopc_module mod )
	{
		String szModName = "";
		
		jptf_2 tvpName = mod.get_child_by_path("Last_Good_Name");
		if( tvpName != null )
			szModName = tvpName.get_data();
		else
			szModName = mod.get_data();
		
		return szModName;
	}

	// Private Helper Routines
	
	/**
	 * determine clock sources and store them
	 */
	private Vector get_module_clock_sources( sopc_module pll )
	{
		Vector vClkSources = null;
		
		// This returns null when there is no CLOCK_SOURCES node, and an empty vector when the node
		// has no children. Callers check for null.
		jptf_2 tvpClockSources = pll.get_child_by_path("/WIZARD_SCRIPT_ARGUMENTS/CLOCK_SOURCES");
		if (tvpClockSources != null) {
			vClkSources = new Vector();
			int nClkCount = tvpClockSources.get_child_count();
			for (int i = 0; i < nClkCount; i++) {
				vClkSources.add(tvpClockSources.get_child(i));
			}
		}
		return vClkSources;
	}
}
