/*
 * Parses a tempo line into staff, quoted text, metronome unit, dotted flag and metronome value;
 * unmatched lines keep defaults.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tempo {
	int stf;
	String tempoStr;
	char metroUnit;
	boolean dotted;
	String metroStr;
	
	public Tempo(String notelistLine){
		Pattern p = Pattern.compile("M stf=(\\d+) '([^']*)' (\\w{1})(.?)=(\\w*)");
		Matcher result = p.matcher(notelistLine);
		if(result.find()){			
			stf = Integer.parseInt(result.group(1));
			tempoStr = result.group(2);
			metroUnit = result.group(3).charAt(0);
			// Any one character between the unit letter and '=' counts as a dot.
			dotted = result.group(4).length() > 0;
			metroStr = result.group(5);
		}
		
	}
}
