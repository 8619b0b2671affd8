/*
 * Parses an annotation line into voice, npt, staff, a letter code, an optional style digit and the
 * quoted text; unmatched lines keep textStr empty.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Text {
	
	long t;
	int v;
	int npt;
	int stf;
	char code;
	int style;
	String textStr = "";
	
	Text(String notelistLine) {
		
		// The numeric groups accept leading '-' signs, e.g. 'v=-1' gives v = -1.
		Pattern p = Pattern.compile("A v=(-*\\d+) npt=(-*\\d+) stf=(-*\\d+) ([a-zA-Z]{1})(\\d?) '([^']*)'");
		Matcher result = p.matcher(notelistLine);
		if(result.find()) {
			v = Integer.parseInt(result.group(1));
			npt = Integer.parseInt(result.group(2));
			stf = Integer.parseInt(result.group(3));
			code = result.group(4).charAt(0);
			// Style stays 0 when no digit follows the code letter.
			if(result.group(5).length() > 0){
				style = Integer.parseInt(result.group(5));
			}
			
			textStr = result.group(6);		
		}
	}

}
