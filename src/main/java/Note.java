import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Note {
	private static final int MAX_MODNRS = 20;
	
	// Enigma's internal representation of the note time in Enigma Notelist
	int t;
	
	// Voice number. Notes with different voice numbers are played polyphonically.
	int v;
	
	// Number of pulses in which this note appears
	int npt;
	
	// Staff of the note
	int stf;
	
	// Internal duration value
	int dur;
	
	// Number of dots on the note
	int dots;
	
	// MIDI note number
	int nn;
	
	// Accidental type attached to the note
	int acc;
	
	int eAcc;
	
	// Note velocity
	int vel;
	
	// Note duration in pulses
	int pDur;
	
	// True if the note is tied at its left
	boolean tiedL;
	
	// True if the note is tied at its right
	boolean tiedR;
	
	// True if the note is slurred at its left
	boolean slurredL;
	
	// True if the note is slurred at its right
	boolean slurredR;
	
	// True if the note is part of a tuplet
	boolean inTuplet;
	
	// True if the note is part of a chord
	boolean inChord;
	
	// True if the note is the main (top, say) note in a chord
	boolean mainNote;
	
	// This determines whether or not the note is to be played and/or
	// printed. A value of 0 indicates that the note is to be neither
	// heard nor seen (for tied-over notes that should look like rests
	// between the notes for example).
	int appearance;

	// A modifier a character string representing a list of modifier
	// commands, separated by colons (or commas):
	// [num1][: num2 [: num3 ...]] 
	// where numI is the unique number for a modifier-function. The
	// notation will call each of these in order when dealing with the
	// note object.
	String modString;
	
	int numMods;
	Modifier modList[] = new Modifier[MAX_MODNRS];
	
	boolean isGraceNote;
	boolean isRest;
	
	/**
	 * Creates a Note provided that the passed line specifies primitive attributes of a single note.
	 * @param notelistLine
	 *      a line from an Enigma Notelist file
	 */
	public Note(String notelistLine) {
		
		// An empty line throws StringIndexOutOfBoundsException here. Only 'R' selects the rest
		// pattern.
		if(notelistLine.charAt(0) == 'R'){
			isRest = true;
		}
		else if(notelistLine.charAt(0) == 'G'){
			isGraceNote = true;
		}
		
		if(isRest){
			Pattern p = Pattern.compile("R t=(\\d+) v=(\\d+) npt=(\\d+) stf=(\\d+) dur=(-?\\d+) dots=(\\d+) (\\.{6}) appear=(\\d+)(\\.*)");
			Matcher result = p.matcher(notelistLine);
			if(result.find()){			
				t = Integer.parseInt(result.group(1));
				v = Integer.parseInt(result.group(2));
				npt = Integer.parseInt(result.group(3));
				stf = Integer.parseInt(result.group(4));
				dur = Integer.parseInt(result.group(5));
				dots = Integer.parseInt(result.group(6));
				extractNoteFlags(result.group(7));
				appearance = Integer.parseInt(result.group(8));
				modString = result.group(9);
				if(modString.length() > 0){
					extractNoteMods();
				}
			}
		}
		
		else{
			notelistLine.trim();
			// Every line that does not start with 'R' is matched here, 'N' and 'G' lines alike.
			// If nothing matches, all fields stay 0.
			Pattern p = Pattern.compile("[NG] t=(\\d+) v=(\\d+) npt=(\\d+) stf=(\\d+) dur=(\\d+) dots=(\\d+) nn=(\\d+) acc=(\\d+) eAcc=(\\d+) pDur=(\\d+) vel=(\\d+) (.{6}) appear=(\\d+)(.*)");
			Matcher result = p.matcher(notelistLine);
			if(result.find()){			
				t = Integer.parseInt(result.group(1));
				v = Integer.parseInt(result.group(2));
				npt = Integer.parseInt(result.group(3));
				stf = Integer.parseInt(result.group(4));
				dur = Integer.parseInt(result.group(5));
				dots = Integer.parseInt(result.group(6));
				nn = Integer.parseInt(result.group(7));
				acc = Integer.parseInt(result.group(8));
				eAcc = Integer.parseInt(result.group(9));
				// Group numbers follow the order in the pattern, where pDur (10) comes before vel
				// (11).
				vel = Integer.parseInt(result.group(11));
				pDur = Integer.parseInt(result.group(10));
				extractNoteFlags(result.group(12));
				appearance = Integer.parseInt(result.group(13));
				// This is everything after the appear digits, so it may start with a space or be
				// empty.
				modString = result.group(14);
				if(modString.length() > 0){
					extractNoteMods();
				}
			}
		}
			
	}
	
	/**
	 * Six flag positions: chord, left tie, right tie, left slur, right slur and tuplet. An
	 * unrecognised character leaves that flag unchanged.
	 */
	void extractNoteFlags(String flags) {
		
		switch(flags.charAt(0)) {
			case '+':
			inChord = true;
			 mainNote = true;
				break;
			case '-':
				inChord = true;
				mainNote = false;
				break;
			case '.':
				 inChord = false;
				 mainNote = false;
				break;
			default:
				break;
		}
		
		// For a grace note, only the chord flag is read.
		if(isGraceNote){
			return;
		}
		
		switch(flags.charAt(1)) {
			case ')':
				tiedL = true;
				break;
			case '.':
				tiedL = false;
				break;
			default:
				break;
		}
		
		switch(flags.charAt(2)) {
			case '(':
				tiedR = true;
				break;
			case '.':
				tiedR = false;
				break;
			default:
				break;
		}
		
		switch(flags.charAt(3)) {
			case '.':
				slurredL = false;
				break;
			case '>':
				slurredL = true;
				break;
			default:
				break;
		}
		
		switch(flags.charAt(4)) {
			case '.':
				slurredR = false;
				break;
			case '<':
				slurredR = true;
				break;
			default:
				break;
		}
		
		switch(flags.charAt(5)) {
			case '.':
				inTuplet = false;
				break;
			case 'T':
				inTuplet = true;
				break;
			default:
				break;
		}
				
	}
	
	void extractNoteMods() {
		
		numMods = 0;
		modString = modString.replaceFirst("mods=", "");
		String modArray[] = null;		
			
		// A colon takes precedence as the separator. Commas split the string only when it contains
		// no colon.
		if(modString.indexOf(":") >= 0){
			modArray = modString.split(":");
		}
		else{
			modArray = modString.split(",");
		}
		
		// numMods holds the count of modifiers. For example, " mods=3:7" gives numMods 2,
		// modList[0]=3 and modList[1]=7.
		numMods = modArray.length;
		
		for(int i = 0; i < numMods; i++) {
			
			// More than MAX_MODNRS entries throws ArrayIndexOutOfBoundsException. trim() strips
			// the space left after removing "mods=".
			modList[i] = new Modifier(Integer.parseInt(modArray[i].trim()), 0);
		
		}
		
	}

}
