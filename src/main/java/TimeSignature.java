/*
 * Extracts staff, numerator and denominator from the first 'T stf=… num=… denom=…' match;
 * unmatched lines leave all three 0.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeSignature {
	int stf;
	int num;
	int denom;
	
	public TimeSignature(String notelistLine){
		// For example, 'T stf=1 num=3 denom=4' gives num 3, denom 4.
		Pattern p = Pattern.compile("T stf=(\\d+) num=(\\d+) denom=(\\d+)");
		Matcher result = p.matcher(notelistLine);
		if(result.find()){			
			stf = Integer.parseInt(result.group(1));
			num = Integer.parseInt(result.group(2));
			denom = Integer.parseInt(result.group(3));
		}
	}
	
}
