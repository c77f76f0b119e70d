/*
 * Rounds frequency text to the fixed number of decimals for its unit, so equal frequencies written
 * differently become equal strings.
 */
package velneren;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Helpers for the frequencies of the clock that drives a PLL module.
 */
public class PLL_update_clock_source {

	/**
	 * Formats a frequency with the fixed number of decimals that whole hertz take in
	 * the unit (MHz 6, kHz 3, Hz 0), so that "50", "50.0" and "50.000000" MHz all
	 * come out the same.
	 * @param szFrequency - the frequency in the unit; empty (or null) text is returned as it is
	 * @param szUnits - MHz, kHz or Hz
	 * @return the frequency with the unit's decimals
	 * @throws NumberFormatException on other text that is no number
	 */
	public static String changeFrequencyPrecision( String szFrequency, String szUnits )
	{
		if( szFrequency == null || szFrequency.equals("") )
			return szFrequency;
		
		int nDecimals = 0;
		// Any other unit, Hz included, keeps zero decimals; units are compared case-sensitively,
		// so "mhz" also gets zero.
		if( szUnits.equals("MHz") )
			nDecimals = 6;
		else if( szUnits.equals("kHz") )
			nDecimals = 3;
		// Extra digits round half up, e.g. "12.3456" in kHz becomes "12.346".
		return new BigDecimal( szFrequency ).setScale( nDecimals, RoundingMode.HALF_UP ).toPlainString();
	}
}
