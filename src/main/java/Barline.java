/*
 * Extracts a barline's time and type from a notelist line; if the pattern never matches, both stay
 * 0.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Barline {
	int t;
	int type;
	
	public Barline(String notelistLine) {
		Pattern p = Pattern.compile("/ t=(\\d+) type=(\\d+)");
		Matcher result = p.matcher(notelistLine);
		if(result.find()){			
			t = Integer.parseInt(result.group(1));
			type = Integer.parseInt(result.group(2));
		}
	}
}
