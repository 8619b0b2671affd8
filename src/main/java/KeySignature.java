/*
 * Parses a key-signature line into staff, accidental count and the one character after that count;
 * unmatched lines keep zero defaults.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeySignature {
	int stf;
	int numAcc;
	char shpFlt;
	char filler;
	
	public KeySignature(String notelistLine){
		Pattern p = Pattern.compile("K stf=(\\d+) KS=(\\d+) (.{1})");
		Matcher result = p.matcher(notelistLine);
		if(result.find()){			
			stf = Integer.parseInt(result.group(1));
			numAcc = Integer.parseInt(result.group(2));
			shpFlt = result.group(3).charAt(0);
		}
	}
}
