/*
 * Reads a clef's staff and type numbers from the first 'C stf=… type=…' match; unmatched lines
 * leave both 0.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotelistClef {
	public int stf;
	public int type;
	
	public NotelistClef(String notelistLine){
		Pattern p = Pattern.compile("C stf=(\\d+) type=(\\d+)");
		Matcher result = p.matcher(notelistLine);
		if(result.find()){			
			stf = Integer.parseInt(result.group(1));
			type = Integer.parseInt(result.group(2));
		}
	}
	
}
