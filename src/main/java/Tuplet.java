/*
 * Reads a tuplet line's voice, npt, ratio numbers and appearance from the first 'P …' match; if
 * the fields appear in another order nothing is set.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tuplet {
	int v;
	int npt;
	int num;
	int denom;
	int appearance;
	
	public Tuplet(String notelistLine){
		// Every group takes unsigned digits only, so a negative value anywhere prevents the whole
		// match.
		Pattern p = Pattern.compile("P v=(\\d+) npt=(\\d+) num=(\\d+) denom=(\\d+) appear=(\\d+)");
		Matcher result = p.matcher(notelistLine);
		if(result.find()){			
			v = Integer.parseInt(result.group(1));
			npt = Integer.parseInt(result.group(2));
			num = Integer.parseInt(result.group(3));
			denom = Integer.parseInt(result.group(4));
			appearance = Integer.parseInt(result.group(5));
		}
	}
}
