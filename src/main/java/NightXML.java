/*
 * Converts between Notelist and MusicXML in a small Swing window with an input pane and an output
 * pane. Opening a file sniffs its first lines to pick a direction. A Notelist file is read line by
 * line in nl2xml, and its first character picks a process method. Those methods queue MusicXML in
 * per-part and per-voice buffers held in the g fields, and each barline record flushes the buffers
 * into the output pane as one measure. MusicXML input instead runs through precompiled XSLTC
 * translets, and Save writes whatever the output pane holds. The %% header must come before the
 * records that use the part and staff maps it fills.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
* <p>NightXML. Translates Notelist files to timewise MusicXML, and MusicXML files to Notelist.</p>
*/
public class NightXML extends JPanel {

	/**
	 * Set only by main and used as the parent of every dialog; it stays null when the panel is
	 * built some other way.
	 */
	static JFrame frame;

	private JButton     inputButton;
	private JTextArea   inputText;
	private JTextArea   outputText;
	private JButton     outputButton;
	/**
	 * Used only by getFileType to read the first lines of a chosen file.
	 */
	private BufferedReader  fileInput;
	/**
	 * The input file is set by the open chooser and the output file by the save chooser; both
	 * translations read inputFileName.
	 */
	private File inputFileName,outputFileName;
	private int numLines;
	/**
	 * Spacer sizes for rigid areas and the margins for InsetPanel.
	 */
	public static final Dimension hpad10   = new Dimension(10,1);
	public static final Dimension vpad20   = new Dimension(1,20);
	public static final Dimension vpad7    = new Dimension(1,7);
	public static final Dimension vpad4    = new Dimension(1,4);
	public static final Insets insets    = new Insets(5,10,0,10);

	private static final String NEWLINE = System.getProperty("line.separator");
	
	// constants
	private static final int MAX_LINELENGTH = 1024;
	/**
	 * Part, voice and staff arrays are sized MAX+1, so numbers from the file index them directly
	 * from 1; index 0 is mostly left unused.
	 */
	private static final int MAXVOICES = 100;
	private static final int MAXSTAVES = 64;
	private static final int MAXPARTS = 64;
	
	/**
	 * The first character of a Notelist line is its record type, and nl2xml switches on these
	 * values.
	 */
	private static final char	NOTE_CHAR       = 'N';
	private static final char	GRACE_CHAR      = 'G';
	private static final char	REST_CHAR       = 'R';
	private static final char	TUPLET_CHAR     = 'P';
	private static final char	BAR_CHAR        = '/';
	private static final char	CLEF_CHAR       = 'C';
	private static final char	KEYSIG_CHAR     = 'K';
	private static final char	TIMESIG_CHAR    = 'T';
	private static final char	TEMPO_CHAR      = 'M';
	private static final char	GRAPHIC_CHAR    = 'A';
	private static final char	DYNAMIC_CHAR    = 'D';
	private static final char	BEAM_CHAR       = 'B';
	private static final char	COMMENT_CHAR    = '%';

	// translator stats
	private int	gErrorCount,
				gNotelistVersion  = 2,
				gLineCount,gClefCount,gKeySigCount,gTimeSigCount,gNoteCount,gGraceNoteCount,gRestCount,
				gBarlineCount,gTupletCount,gDynamicCount,gTextCount,gTempoCount;
				
	/**
	 * Taken from the quoted file name in the %% header and written as the work title.
	 */
	String 		gFilename;

	// part  and staff arrays
	private	int[]	gPartStaves = new int[MAXPARTS+1];
	/**
	 * gNumNLStaves is the sum of the partstaves counts. gFirstMNNumber is the startmeas value,
	 * which is the number given to the first measure written.
	 */
	private	int		gNumNLStaves,gFirstMNNumber;
	/**
	 * gBarlineType holds the type of the latest barline record, and printBarline reads it when it
	 * closes each part of that measure.
	 */
	int gPartCount = 0,	
		gBarlineHere = 0,
		gBarlineType = 1,
		gCurrentTime = -1;
	/**
	 * Holds the measure-style of a multi-measure rest. processBarline writes it into the first
	 * attributes block of the next measure written, then clears it.
	 */
	StringBuffer gAttributes = new StringBuffer();
	/**
	 * Set by the header to the number of leading parts that have a nonzero staff count.
	 * processBarline and the end of nl2xml loop only over these parts.
	 */
	int		gNumParts;	

	// midi numbers for notes
	Midinote[] gMidiNotes = {
		new Midinote('C',false,'C',false), new Midinote('C',true,'D',true),
		new Midinote('D',false,'D',false), new Midinote('D',true,'E',true),
		new Midinote('E',false,'E',false),
		new Midinote('F',false,'F',false), new Midinote('F',true,'G',true), 
		new Midinote('G',false,'G',false), new Midinote('G',true,'A',true),
		new Midinote('A',false,'A',false), new Midinote('A',true,'B',true),
		new Midinote('B',false,'B',false)
	};
	
	// 13 Notelist clef codes, 0 - 12.
	Clef[] gClefs = {
		new Clef("",0,0),//0, no clef here
		new Clef("G",2,1),
		new Clef("G",1,0),
		new Clef("G",2,0),
		new Clef("C",1,0),
		new Clef("C",2,0),
		new Clef("C",3,0),
		new Clef("G",2,-1),
		new Clef("C",4,0),
		new Clef("C",5,0),
		new Clef("F",4,0),
		new Clef("F",4,-1),
		new Clef("Percussion",3,0)
	};
	
	// whether divisions have been written for each Part
	boolean 	gDivisionsOutput[] = new boolean[MAXPARTS + 1];

	// number of clefs in each Part	
	int 		gClefCountPart[] = new int[MAXPARTS+1],
				gKeySigNumAcc[] = new int[MAXPARTS+1],
				gClefNum[] = new int[MAXPARTS+1];
				
	/**
	 * Per part, 'b' when the current key signature uses flats. Notes in such a part take flat
	 * spellings; any other value, including the initial zero char, gives sharp spellings.
	 */
	char		gKeySigShpFlt[] = new char[MAXPARTS+1];				
	
	/**
	 * Per-part XML waiting for the next barline. Key, time and clef go into the attributes block,
	 * and directions come before the notes. Each buffer is emptied once processBarline writes it.
	 */
	StringBuffer 	gKeySignatures[] = new StringBuffer[MAXPARTS+1],
					gTimeSignatures[] = new StringBuffer[MAXPARTS+1],
					gClefTags[] = new StringBuffer[MAXPARTS+1],
					gDirections[] = new StringBuffer[MAXPARTS+1];
	
	/**
	 * Marks that a chord has been started at time 0 in this part and voice. Without it, the zero
	 * default in gChordPosVoice would make the first chord note at time 0 look like a
	 * continuation.
	 */
	private boolean[][] gChordZeroTimeOK = new boolean[MAXPARTS+1][MAXVOICES+1];
	/**
	 * Per part and voice. These hold the timed duration so far in the measure (used for backup),
	 * the time of the current chord, the slur nesting counter, and the tuplet ratio with its
	 * running and total notated duration.
	 */
	private int[][]
				gDurationCountVoice = new int[MAXPARTS+1][MAXVOICES+1],
				gChordPosVoice = new int[MAXPARTS+1][MAXVOICES+1],
				gVoiceTimePosition = new int[MAXPARTS+1][MAXVOICES+1],
				gSlurNum = new int[MAXPARTS+1][MAXVOICES+1],
				gTupletNumerator = new int[MAXPARTS+1][MAXVOICES+1],
				gTupletDenominator = new int[MAXPARTS+1][MAXVOICES+1],
				gTupletCurrent = new int[MAXPARTS+1][MAXVOICES+1],
				gTupletTotal = new int[MAXPARTS+1][MAXVOICES+1];

	/**
	 * gMeasures holds each voice's notes for the measure being built. gLyrics and gNotations hold
	 * items queued for the next note of that voice, and doProcessNote consumes them.
	 */
	private StringBuffer[][] gMeasures = new StringBuffer[MAXPARTS + 1][MAXVOICES +1],
		gLyrics = new StringBuffer[MAXPARTS + 1][MAXVOICES +1],
		gNotations = new StringBuffer[MAXPARTS + 1][MAXVOICES +1];
								
	/**
	 * gStaffPartMap maps a Notelist staff to its part, and gStaffToStaffMap maps it to the staff
	 * number inside that part. With partstaves 2 1, staves 1, 2 and 3 map to parts 1, 1 and 2 and
	 * to local staves 1, 2 and 1.
	 */
	private	int gStaffPartMap[] = new int[MAXPARTS + 1],
				gStaffToStaffMap[] = new int[MAXPARTS + 1];

	// notated duration names and their lengths in divisions, quarter = 32
	private String[]		gDurationTypes	= { "quarter", "full", "whole", "half", "quarter", "eighth", "16th", "32nd", "64th", "128th" };
	/**
	 * Parallel to gDurationTypes and indexed by the Notelist duration code. With a quarter at 32,
	 * code 2 (whole) gives 128 and code 5 (eighth) gives 16.
	 */
	private int[]			gDurations	= { 32, 256, 128, 64, 32, 16, 8, 4, 2, 1 };
	/**
	 * Written once per part as <divisions>, so every <duration> and <backup> value is counted in
	 * these units.
	 */
	private	int				gTimeDivisions = 32; // 32 notated divisions per quarter note.
	
	// note tags from NL modifiers
private String[] gNoteModTags = {"", 
"<fingering>1</fingering>", "<fingering>2</fingering>", "<fingering>3</fingering>", "<fingering>4</fingering>", "<fingering>5</fingering>",
"", "", "", "",
"<fermata/>", "<trill-mark/>", "<accent/>", "<strong-accent/>", "<staccato/>", "<tenuto/>",
"",
"<mordent/>", "<inverted-mordent/>", "<turn/>",
"",
"<harmonic/>", "<up-bow/>", "<down-bow/>",
"", "", "", "", "", "",
"<strong-accent/>", "<inverted-mordent/>"};

// parent element for each tag in gNoteModTags
private String[] gNoteModParentTags = {"",
"technical","technical","technical","technical","technical", "", "", "", "", "notations",
"ornaments", "articulations","articulations","articulations","articulations",
"",
"ornaments", "ornaments","ornaments",
"",
"technical","technical","technical",
"", "", "", "", "", "",
"articulations","ornaments" };

/**
 * Indexed by note appearance code; gives the notehead element text. Codes 1 and 8 are never
 * written.
 */
private String[]	gNoteheadTags = {"none", "", "x", "diamond", "square", "square", "diamond", "diamond",
                                 "", "slash", "none"};

/**
 * Same index as gNoteheadTags; an empty entry means no filled attribute is written.
 */
private String[]	gNoteheadTagsFilled = {"", "", "no", "no", "yes", "no", "yes", "", "", "", ""};

/**
 * Indexed by the note's eAcc value 1 to 5; index 0 is unused because an accidental is only written
 * when acc is nonzero.
 */
private String[]	gAccidentalVals = {"", "flat-flat", "flat", "natural", "sharp", "double-sharp"};

/**
 * Indexed by the dynamic type code. processDynamic writes 11 to 14 and 18 as words, 22 and up as
 * wedges, and the rest as named dynamics elements.
 */
private String[]		gDynamicsMap = {"", "pppp", "ppp", "pp", "p",
"mp", "mf", "f", "ff", "fff", "ffff", "piu piano", "meno piano", "meno forte", "piu forte", "sf", "fz", "sfz", "rf", "rfz",
"fp", "sfp", "diminuendo", "crescendo"};

	/**
	* Builds the input and output panels.
	*/
	public NightXML() {
		// Stacks spacing, the input/output wrapper and spacing vertically.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// Input Panel.
		inputButton = new JButton(new openFileAction(this));
	    // Both buttons get the mnemonic 's'.
	    inputButton.setMnemonic('s');
		inputText = new JTextArea("",40, 40);
		inputText.setLineWrap(true);
		inputText.setWrapStyleWord(true);
 		// Only the program writes to these areas: readInputFile fills the input, and writeOutput
 		// or xml2nl fills the output.
 		inputText.setEditable(false);
		JPanel inputPanel = new InsetPanel(insets);
		inputPanel.setBorder(BorderFactory.createTitledBorder("Input File"));
		inputPanel.setLayout(new BoxLayout(inputPanel, 
				BoxLayout.Y_AXIS));
		inputPanel.add(Box.createRigidArea(vpad20));
		inputPanel.add(inputButton);
		inputPanel.add(Box.createRigidArea(vpad7));
		inputPanel.add(inputText);
		// Wrapping the text area in the scroll pane moves it out of inputPanel, so it is shown
		// only inside the scroll pane. BoxLayout ignores the BorderLayout constraint.
		inputPanel.add(new JScrollPane(inputText), BorderLayout.SOUTH);
		inputPanel.add(Box.createRigidArea(vpad20));
		inputPanel.add(Box.createGlue());

		// Output Panel
		outputButton = new JButton(new saveFileAction(this));
	    outputButton.setMnemonic('s');
		// Disabled until a first open finishes; openFileAction enables it again afterwards.
		outputButton.setEnabled(false);
		outputText = new JTextArea("",40, 40);
		outputText.setLineWrap(true);
		outputText.setWrapStyleWord(true);
 		outputText.setEditable(false);
		JPanel outputPanel = new InsetPanel(insets);
		outputPanel.setBorder(BorderFactory.createTitledBorder("Output File"));
		outputPanel.setLayout(new BoxLayout(outputPanel,
				BoxLayout.Y_AXIS));
		outputPanel.add(Box.createRigidArea(vpad20));
		outputPanel.add(outputButton);
		outputPanel.add(Box.createRigidArea(vpad7));
		outputPanel.add(new JScrollPane(outputText), BorderLayout.SOUTH);
		outputPanel.add(Box.createRigidArea(vpad20));
		outputPanel.add(Box.createGlue());

		// Panel for Input and Output panels
		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.add(inputPanel);
		wrapper.add(Box.createRigidArea(hpad10));
		wrapper.add(outputPanel);
		wrapper.add(Box.createRigidArea(hpad10));
		
		// Main Panel - the whole thing.
		add(Box.createRigidArea(vpad20));
		add(wrapper);
		add(Box.createRigidArea(vpad20));
	}

	// Main - entry point for standalone use.
	public static void main(String args[]) {
		// Use the system look and feel
		try {
			// If the look and feel fails, the default one stays and the error is only printed.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
			System.err.println("Error loading L&F: " + exc);
		}
		final NightXML panel = new NightXML();
		frame = new JFrame("NightXML");
		// Closing the window ends the whole process.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { 
				System.exit(0); 
			}
		});
		// Uses the string-constraint form of add on the content pane.
		frame.getContentPane().add("Center", panel);
		frame.pack();
		frame.setVisible(true);
	}
	
	/***********************************************************************************
	 * 
	 * 	Low level, and Notelist to MusicXML translation methods
	 * 
	 * 
	 ***********************************************************************************/
	
	
	/**
	* Translates Notelist to Timewise MusicXML file. 
	* 
	*/
	public void nl2xml(String notelistFile) {
		// Allocate data structures; each file starts from the state of a new window.
		initStringBuffers();
		// nl2xml resets per-file counters and arrays here, and initStringBuffers gives fresh
		// buffers, so a second file does not inherit state from the first.
		gBarlineCount = 0;
		gAttributes.setLength(0);
		gPartStaves = new int[MAXPARTS + 1];
		gDivisionsOutput = new boolean[MAXPARTS + 1];
		gClefNum = new int[MAXPARTS + 1];
		gKeySigNumAcc = new int[MAXPARTS + 1];
		gKeySigShpFlt = new char[MAXPARTS + 1];
		gChordZeroTimeOK = new boolean[MAXPARTS + 1][MAXVOICES + 1];
		gChordPosVoice = new int[MAXPARTS + 1][MAXVOICES + 1];
		gDurationCountVoice = new int[MAXPARTS + 1][MAXVOICES + 1];
		gSlurNum = new int[MAXPARTS + 1][MAXVOICES + 1];
		gTupletNumerator = new int[MAXPARTS + 1][MAXVOICES + 1];
		gTupletDenominator = new int[MAXPARTS + 1][MAXVOICES + 1];
		gTupletCurrent = new int[MAXPARTS + 1][MAXVOICES + 1];
		gTupletTotal = new int[MAXPARTS + 1][MAXVOICES + 1];
		
		// Appended to the output pane, which readInputFile has already cleared, so the document
		// starts at the top.
		writeOutput("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>" + '\n');
		writeOutput("<!DOCTYPE score-timewise PUBLIC \"-//Recordare//DTD MusicXML 0.7 Timewise//EN\"");
		writeOutput(" \"http://www.musicxml.org/dtds/timewise.dtd\">"  + '\n');
		writeOutput("<score-timewise>"  + '\n');
		
	 
		// Open the input file and parse the nl file
		gErrorCount = 0;
		// Read as ISO-8859-1; try-with-resources closes the stream when reading ends, even when an
		// exception stops it.
		try (BufferedReader input =  new BufferedReader( new InputStreamReader(
            		new FileInputStream(notelistFile),"ISO-8859-1"))) {

			String line = null;

			// Blank lines are skipped, and a first character matching no case falls out of the
			// switch unprocessed.
			while (( line = input.readLine()) != null){
 				if (line.length() > 0) { // ignore blank lines
					char lineType = line.charAt(0);

					switch(lineType) {
							
						case NOTE_CHAR:
							processNote(line);
						continue;
							
						case REST_CHAR:
							processRest(line);
						continue;
							
						case BAR_CHAR:
							processBarline(line);
							// Counted after processBarline runs, so inside it the first barline
							// sees 0. That means it writes no closing tag and takes the number
							// gFirstMNNumber.
							gBarlineCount++;
						continue;
							
						case COMMENT_CHAR:
							// A line starting with %% is the structured header; one starting with
							// a single % is a plain comment.
							if (line.length() > 1 && line.charAt(1) == COMMENT_CHAR) {
								processStructuredComment(line);
								continue;
							}
							processComment(line);
						continue;
							
						case GRACE_CHAR:
							processGraceNote(line);
						continue;
							
						case TUPLET_CHAR:
							processTuplet(line);
						continue;
							
						case CLEF_CHAR:
							processClef(line);
						continue;
							
						case KEYSIG_CHAR:
							processKeySignature(line);
						continue;
							
						case TIMESIG_CHAR:
							processTimeSignature(line);
						continue;
							
						case TEMPO_CHAR:
							processTempoMark(line);
						continue;
							
						case GRAPHIC_CHAR:
							processText(line);
						continue;
							
						case DYNAMIC_CHAR:
							processDynamic(line);
						continue;
							
						case BEAM_CHAR:
						// none needed, just noise
						continue;

					}
 				}
			}
		}
		catch (Exception ex) {
			// A parse error stops reading and is shown, but what was read is still written below.
			ex.printStackTrace();
			// Any exception from a process method, such as a malformed header, ends the loop here.
			JOptionPane.showMessageDialog(frame, "The Notelist file could not be read to its end:" + NEWLINE + ex,
				"Error", JOptionPane.ERROR_MESSAGE);
		}	
			// Notes read after the last barline are written as a last measure with a regular
			// barline.
			boolean notesLeft = false;
			// Every buffer exists because initStringBuffers ran, so the length test cannot meet a
			// null.
			for (int i = 1; i <= gNumParts; i++)
				for (int j = 1; j <= MAXVOICES; j++)
					notesLeft |= gMeasures[i][j].length() > 0;
			// A synthetic regular barline record flushes notes that were read after the last
			// barline as one more measure.
			if (notesLeft) processBarline("/ t=0 type=1");
			// Closes the measure opened by the last processBarline call, since each barline leaves
			// its measure element open.
			writeOutput("    </measure>" + '\n'); // close last Measure
			writeOutput("</score-timewise>" + '\n' +  '\n');
		
	}
	
	
	private void processNote(String line) {
		Note note = new Note(line);
		doProcessNote(note);
	}
	
	private void processRest(String line) {
		Rest rest = new Rest(line);
		
		doProcessNote(rest);
	}

	private void processGraceNote(String line) {
		GraceNote graceNote = new GraceNote(line);
		
		doProcessNote(graceNote);
	}
	
	/**
	 * Writes one <note> into the buffer for its part and voice. It computes the pitch spelling
	 * from the key, the duration (with dots and tuplet ratio), chord and grace markers, and
	 * notations. It also consumes the notations and lyric queued for that voice. A multi-measure
	 * rest becomes a measure-style instead of a note.
	 */
	private void doProcessNote(Note note) {
		StringBuffer	technical = new StringBuffer(""),
						articulations = new StringBuffer(""),
						ornaments = new StringBuffer(""),
						noteAppearance = new StringBuffer("");
		
		int	durIdx,duration,midiNoteIdx,thisPart,thisVoice,thisStaffNum,thisAppearance,octave,dotDuration,timeDuration;
		String		noteType;
		boolean		chordTag = false;
		
		// The note's Notelist staff is turned into the staff number inside its part.
		thisStaffNum = gStaffToStaffMap[note.stf]; // MusicXML staff number, local to the Part
		thisVoice = note.v;
		thisPart = note.npt; // get Part
		
		thisAppearance = note.appearance;
		durIdx = note.dur;		
		// negative duration codes are whole-measure and multi-measure rests
		noteType = (durIdx >= 0) ? gDurationTypes[durIdx] : "";		
		duration = (durIdx >= 0) ? gDurations[durIdx] : 0;					
		// Pitch class by subtraction, the same as nn mod 12: nn 61 gives 1 and nn 60 gives 0.
		midiNoteIdx = (note.nn - ((note.nn / 12) * 12));
		
		// A multi-measure rest writes no <note> at all, so the opening tag is held back for it.
		if (durIdx >= -1) // NOT multiperpause	
			gMeasures[thisPart][thisVoice].append("            <note>" + NEWLINE);

		if (note.isGraceNote) {
			gMeasures[thisPart][thisVoice].append("                <grace/>" + NEWLINE);
		}
			
		if (note.isRest) {
			// Code -4 becomes <multiple-rest>4</multiple-rest> in gAttributes. It returns before
			// any other output, so the voice buffer stays untouched.
			if (durIdx <= -2) {
				gAttributes.append("                <measure-style>" + NEWLINE);
				gAttributes.append("                    <multiple-rest>" + (-durIdx) + "</multiple-rest>" + NEWLINE);
				gAttributes.append("                </measure-style>" + NEWLINE);
				return;
			}
			// MusicXML uses the <rest/> Element for the Nightingale '~' 'whole measure rest' symbol
			if (durIdx == -1) { // '~' symbol
				// A whole-measure rest is written as a whole rest of 128 divisions, whatever the
				// time signature.
				durIdx = 2; //  whole
				noteType = gDurationTypes[durIdx];		
				duration = gDurations[durIdx];	
			}
			gMeasures[thisPart][thisVoice].append("                <rest/>" + NEWLINE);
		}
		else {
			// The first chord note at time t records t and gets no <chord/>; later notes at the
			// same t get <chord/>. At t 0 the stored value is already 0, so gChordZeroTimeOK
			// decides whether a chord really started there.
			if (note.inChord) {
				// a chord note at the same time as the previous one gets <chord/>;
				// time 0 only counts once a chord has been started there
				if (note.t == gChordPosVoice[thisPart][thisVoice] && 
					!(note.t == 0 && !gChordZeroTimeOK[thisPart][thisVoice])) {
					gMeasures[thisPart][thisVoice].append("                <chord/>" + NEWLINE);
					chordTag = true;
				}
				else { // not on an existing chord, but we are in a chord
					// start a chord
					gChordPosVoice[thisPart][thisVoice] = note.t;
					if (note.t == 0) gChordZeroTimeOK[thisPart][thisVoice] = true;
				}
			}
			
			gMeasures[thisPart][thisVoice].append("                <pitch>" + NEWLINE);
			// A black key is spelled with the entry's flat letter in a flat key and with its sharp
			// letter otherwise; white keys have the same letter both ways.
			if (gKeySigShpFlt[thisPart] == 'b')
				gMeasures[thisPart][thisVoice].append("                    <step>" + gMidiNotes[midiNoteIdx].letterFlat + "</step>" + NEWLINE);
			else		
				gMeasures[thisPart][thisVoice].append("                    <step>" + gMidiNotes[midiNoteIdx].letterSharp + "</step>" + NEWLINE);
				
			// In a flat key a black key gets alter -1. Otherwise, an entry marked sharp gets alter
			// 1, and white keys get no alter.
			if (gMidiNotes[midiNoteIdx].flat && gKeySigShpFlt[thisPart] == 'b') {
				gMeasures[thisPart][thisVoice].append("                    <alter>-1</alter>" + NEWLINE);
			}
			else
				if (gMidiNotes[midiNoteIdx].sharp) {
					gMeasures[thisPart][thisVoice].append("                    <alter>1</alter>" + NEWLINE);
				}

			// Integer division: nn 60 gives octave 4 and nn 59 gives octave 3.
			octave = ((note.nn / 12) - 1); // MIDI note 60 is C4
			gMeasures[thisPart][thisVoice].append("                    <octave>" + octave + "</octave>" + NEWLINE);		
			gMeasures[thisPart][thisVoice].append("                </pitch>" + NEWLINE);
		}
		
		// Each dot adds half of the value before it: a double-dotted quarter is 32 + 16 + 8.
		dotDuration = duration;
		// Integer halving means a dot on a 128th (1 division) adds nothing.
		for (int i = 1; i <= note.dots; i++) {
			dotDuration = dotDuration / 2;
			duration = duration + dotDuration;
		}
		
		// A tuplet note lasts its value times normal/actual notes. It is taken from the tuplet's
		// running sum, so that an eighth-note triplet lasts 10, 11 and 11, together a quarter.
		timeDuration = duration;
		// This uses the running sum from before this note, since it is only increased below. For
		// an eighth triplet (3 in the time of 2) with sums 0, 16 and 32, it gives 16×2/3=10,
		// 32×2/3−10=11 and 48×2/3−21=11.
		if (note.inTuplet && gTupletNumerator[thisPart][thisVoice] > 0)
			timeDuration = (gTupletCurrent[thisPart][thisVoice] + duration) * gTupletDenominator[thisPart][thisVoice] / gTupletNumerator[thisPart][thisVoice]
				- gTupletCurrent[thisPart][thisVoice] * gTupletDenominator[thisPart][thisVoice] / gTupletNumerator[thisPart][thisVoice];
		
		if (!note.isGraceNote) {
			gMeasures[thisPart][thisVoice].append("                <duration>" + timeDuration + "</duration>" + NEWLINE);		
			// Grace notes carry no duration, and a note with <chord/> does not move the time, so
			// neither advances the voice total used for <backup>.
			if (!chordTag) gDurationCountVoice[thisPart][thisVoice] += timeDuration;
		}
		gMeasures[thisPart][thisVoice].append("                <voice>" + thisVoice + "</voice>" + NEWLINE);
		gMeasures[thisPart][thisVoice].append("                <type>" + noteType + "</type>" + NEWLINE);
		
		for (int i = 1; i <= note.dots; i++) {
			gMeasures[thisPart][thisVoice].append("                <dot/>" + NEWLINE);
		}
		// Whether an accidental is written depends on acc, but its name comes from eAcc.
		if (note.acc != 0) {
			gMeasures[thisPart][thisVoice].append("                <accidental>" + gAccidentalVals[note.eAcc] + "</accidental>" + NEWLINE);
		}
		if (note.inTuplet) {
			gMeasures[thisPart][thisVoice].append("                <time-modification>" + NEWLINE);
			gMeasures[thisPart][thisVoice].append("                    <actual-notes>" + gTupletNumerator[thisPart][thisVoice] + "</actual-notes>" + NEWLINE);
			gMeasures[thisPart][thisVoice].append("                    <normal-notes>" + gTupletDenominator[thisPart][thisVoice] + "</normal-notes>" + NEWLINE);
			gMeasures[thisPart][thisVoice].append("                </time-modification>" + NEWLINE);
			// The tuplet's total span is fixed by its first note. An eighth-note triplet gives 16
			// × 3 = 48 divisions, and the tuplet stops once the notated durations sum to 48.
			if (gTupletTotal[thisPart][thisVoice] == 0)	gTupletTotal[thisPart][thisVoice] = (duration * gTupletNumerator[thisPart][thisVoice]);
			// The notated, not scaled, duration is added so that it can be compared with
			// gTupletTotal, which is also notated.
			gTupletCurrent[thisPart][thisVoice] += duration;
		}
		
		// Rests get no notehead, and appearance codes 1 and 8 keep the default head.
		if (!note.isRest && thisAppearance != 1 && thisAppearance != 8) {
			if (gNoteheadTagsFilled[thisAppearance].length() > 0)
				noteAppearance.append(" filled=\"" + gNoteheadTagsFilled[thisAppearance] + "\"");
			gMeasures[thisPart][thisVoice].append("                <notehead" + noteAppearance.toString() + ">" + gNoteheadTags[thisAppearance] + "</notehead>" + NEWLINE);
		}
		
		gMeasures[thisPart][thisVoice].append("                <staff>" + thisStaffNum + "</staff>" + NEWLINE);
		
		// Each modifier code is sorted by its parent tag. Fingerings, bowings and harmonics go to
		// technical, fermata goes directly into notations, and codes whose parent is empty are
		// dropped.
		if (note.numMods > 0) {
			for (int i = 0; i < note.numMods;i++) {
				if (gNoteModParentTags[note.modList[i].modCode].equals("articulations"))
					articulations.append("                        " + gNoteModTags[note.modList[i].modCode] + NEWLINE);
				
				if (gNoteModParentTags[note.modList[i].modCode].equals("technical"))
					technical.append("                    " + gNoteModTags[note.modList[i].modCode] + NEWLINE);
					
				if (gNoteModParentTags[note.modList[i].modCode].equals("ornaments"))
					ornaments.append("                    " + gNoteModTags[note.modList[i].modCode] + NEWLINE);
					
				if (gNoteModParentTags[note.modList[i].modCode].equals("notations"))
					gNotations[thisPart][thisVoice].append("                    " + gNoteModTags[note.modList[i].modCode] + NEWLINE);
			}
		}
		
		// When both ties are set, stop is written, because tiedL is tested first.
		if (note.tiedL || note.tiedR) {
			gNotations[thisPart][thisVoice].append("                    <tied type=\"");  // careful, added tags to existing notations StringBuffer
			gNotations[thisPart][thisVoice].append((note.tiedL) ? "stop" : ((note.tiedR) ? "start" : ""));
			gNotations[thisPart][thisVoice].append("\"/>"+ NEWLINE);
		}
		
		// The counter starts at 0, so the first slur start makes it 1 and writes number 1, and its
		// stop brings it back to 0. A nested start writes 2. If a stop has driven it to -1, the
		// next start resets it to 0 and number 1 is written.
		if (note.slurredR) {
			if (gSlurNum[thisPart][thisVoice] < 0) gSlurNum[thisPart][thisVoice] = 0;
			else gSlurNum[thisPart][thisVoice]++;
		}
		if (note.slurredL || note.slurredR) {
			gNotations[thisPart][thisVoice].append("                    <slur type=\"" + ((note.slurredL) ? "stop" : ((note.slurredR) ? "start" : ""))
				+ "\" number=\"" + ((gSlurNum[thisPart][thisVoice] > 0) ? gSlurNum[thisPart][thisVoice] : 1) + "\"/>" + NEWLINE);
		}
		// The decrement comes after writing, so a stopping slur keeps the number it had at its
		// start.
		if (note.slurredL) gSlurNum[thisPart][thisVoice]--;
		
		
		if (note.inTuplet) {
			// When the tuplet's notated sum reaches the total fixed by its first note, this note
			// gets the stop and all tuplet state for the voice is cleared.
			if  ( (gTupletCurrent[thisPart][thisVoice] == gTupletTotal[thisPart][thisVoice]) && (gTupletTotal[thisPart][thisVoice] != 0) ) {
				gNotations[thisPart][thisVoice].append("                    <tuplet type=\"stop\"/>" + NEWLINE);
				gTupletNumerator[thisPart][thisVoice] = 0;
				gTupletDenominator[thisPart][thisVoice] = 0;
				gTupletCurrent[thisPart][thisVoice] = 0;
				gTupletTotal[thisPart][thisVoice] = 0;
			}
		}
		
		if (technical.length() > 0) {
			gNotations[thisPart][thisVoice].append("                    <technical>");
			gNotations[thisPart][thisVoice].append(technical.toString());
			gNotations[thisPart][thisVoice].append("                    </technical>" + NEWLINE);
		}
		
		if (ornaments.length() > 0) {
			gNotations[thisPart][thisVoice].append("                    <ornaments>");
			gNotations[thisPart][thisVoice].append(ornaments.toString());
			gNotations[thisPart][thisVoice].append("                    </ornaments>" + NEWLINE);
		}
		
		// Pending notations include a tuplet start queued by processTuplet, and ties, slurs and
		// technical or ornament groups added above.
		if ((gNotations[thisPart][thisVoice] != null && gNotations[thisPart][thisVoice].length() > 0) || articulations.length() > 0) {
			gMeasures[thisPart][thisVoice].append("                <notations>" + NEWLINE);
			gMeasures[thisPart][thisVoice].append(gNotations[thisPart][thisVoice].toString());
		}
		
		// Articulations are written after the other notations but still before </notations>.
		if (articulations.length() > 0) { // articulations go inside the notations element
			gMeasures[thisPart][thisVoice].append("                    <articulations>" + NEWLINE);
			gMeasures[thisPart][thisVoice].append(articulations.toString());
			gMeasures[thisPart][thisVoice].append("                    </articulations>" + NEWLINE);
		}
			
		if ((gNotations[thisPart][thisVoice] != null && gNotations[thisPart][thisVoice].length() > 0) || articulations.length() > 0)
			gMeasures[thisPart][thisVoice].append("                </notations>" + NEWLINE);
			
		// A lyric queued by processText is attached to the next note or rest in its part and
		// voice.
		if (gLyrics[thisPart][thisVoice] != null && gLyrics[thisPart][thisVoice].length() > 0) { // add the lyrics to the current note
			gMeasures[thisPart][thisVoice].append(gLyrics[thisPart][thisVoice]);
			gLyrics[thisPart][thisVoice].setLength(0);
		}
		gMeasures[thisPart][thisVoice].append("            </note>" + NEWLINE);
		// Cleared for each note, so a queued tuplet start, tie or slur belongs to this note alone.
		gNotations[thisPart][thisVoice].setLength(0);
	}
	
	/**
	 * Writes the measure that ends at this barline. For each part it writes an attributes block
	 * when something is pending, then the directions, then each voice's notes separated by
	 * backups, then the right barline. Afterwards it clears the per-measure buffers. The measure
	 * element stays open until the next barline or the end of nl2xml.
	 */
	private void processBarline(String line) {
		Barline barLine = new Barline(line);
		int thisMeasureNumber;
		// The string is copied once and cleared locally after its first use, so only the first
		// part that writes attributes carries the measure-style.
		String attributes = gAttributes.toString(); // get the attributes string ready.
		
		gBarlineType = barLine.type;
		if (gBarlineCount > 0) writeOutput("    </measure>" + NEWLINE);
		// With startmeas 1, the third barline (count 2) opens measure 3; a result of 0 is raised
		// to 1.
		thisMeasureNumber = (gFirstMNNumber + gBarlineCount);
		if (thisMeasureNumber == 0) thisMeasureNumber = 1;
		writeOutput("    <measure number=\"" + thisMeasureNumber + "\">" + NEWLINE);
		gPartCount = 0;
		for (int i = 1; i <= gNumParts; i++) {
			// Stops at the first part with no staves, matching how the header counts gNumParts.
			if (gPartStaves[i] <= 0) break;
			writeOutput("        <part id=\"P" + i + "\">" + NEWLINE);
	
			// Multi-staff parts write an attributes block in every measure because <staves> is
			// repeated there. Single-staff parts do so only when divisions, a key, time, clef or
			// measure-style are pending.
			if (!gDivisionsOutput[i] || gPartStaves[i] > 1 || (gKeySignatures[i] != null && gKeySignatures[i].length() > 0)
				|| (gTimeSignatures[i] != null && gTimeSignatures[i].length() > 0) 
				|| (gClefTags[i] != null && gClefTags[i].length() > 0) 
				|| attributes.length() > 0) {
				writeOutput("            <attributes>" + NEWLINE);
				
				if (!gDivisionsOutput[i]) {
					writeOutput("                <divisions>" + gTimeDivisions + "</divisions>" + NEWLINE);
					gDivisionsOutput[i] = true;
				}
				// The key buffer is cleared here, while time and clef are cleared after all parts,
				// so a second key record in the same measure is refused until then.
				writeOutput(gKeySignatures[i].toString()); 
				gKeySignatures[i].setLength(0);
				
				writeOutput(gTimeSignatures[i].toString());
				
				if (gPartStaves[i] > 1) writeOutput("                <staves>" + gPartStaves[i] +  "</staves>" +  NEWLINE);

				writeOutput(gClefTags[i].toString());
				
				if (attributes != null && attributes.length() > 0) {
					writeOutput(attributes);
					attributes = "";
				}
				writeOutput("            </attributes>" + NEWLINE);
			}
			
			if (gDirections[i] != null && gDirections[i].length() > 0) { // directions
				writeOutput(gDirections[i].toString());
				gDirections[i].setLength(0);
			}
			int backupDuration = 0;
			for (int j = 1; j <= MAXVOICES; j++) {
				if (gMeasures[i][j] != null && gMeasures[i][j].length() > 0) {
					// <backup> rewinds by the duration counted in the voice written before, before
					// the next voice's notes. If voice 1 fills 4/4 with 128 divisions, voice 2 (or
					// voice 3, when there is no voice 2) starts with a backup of 128. No backup is
					// written when the voice before has no duration.
					if (backupDuration > 0) {
						writeOutput("            <backup>" + NEWLINE);
						writeOutput("                <duration>" + backupDuration + "</duration>" + NEWLINE);
						writeOutput("            </backup>" + NEWLINE);
					}
					writeOutput(gMeasures[i][j].toString());
					backupDuration = gDurationCountVoice[i][j];
				}
			}
			// Each part of the measure gets its own right barline with the same style.
			printBarline();
			writeOutput("        </part>" + NEWLINE);
		}
		for (int i = 1; i <= gNumParts ; i++) {
			for (int j = 1; j <= MAXVOICES; j++) {
				gMeasures[i][j].setLength(0);
				gDurationCountVoice[i][j] = 0; // backup durations are per measure
			}
			gTimeSignatures[i].setLength(0);
			gClefTags[i].setLength(0);
		}
		gAttributes.setLength(0); // a measure-style belongs to this measure alone
	}

	private void printBarline() {
		
		writeOutput("        <barline location=\"right\">" + NEWLINE);
		
		// Types 1 to 4 are plain styles. 5 adds a forward repeat with heavy-light, 6 a backward
		// repeat with light-heavy, and 7 a forward repeat with light-light.
		switch (gBarlineType) {
		
			
			case 1:
			writeOutput("            <bar-style>regular</bar-style>"+ NEWLINE);
			writeOutput("        </barline>" + NEWLINE);
			break;
			case 2:
			writeOutput("            <bar-style>light-light</bar-style>" + NEWLINE);
			writeOutput("        </barline>" + NEWLINE);
			break;
			case 3:
			writeOutput("            <bar-style>light-heavy</bar-style>" + NEWLINE);
			writeOutput("        </barline>" + NEWLINE);
			break;
			case 4:
			writeOutput("            <bar-style>heavy-heavy</bar-style>" + NEWLINE);
			writeOutput("        </barline>" + NEWLINE);
			break;
			case 5: // start repeat
			writeOutput("            <bar-style>heavy-light</bar-style>" + NEWLINE);
			writeOutput("            <repeat direction=\"forward\" />" + NEWLINE);
			writeOutput("        </barline>" + NEWLINE);
			break;
			case 6: // end repeat
			writeOutput("            <bar-style>light-heavy</bar-style>" + NEWLINE);
			writeOutput("            <repeat direction=\"backward\" />" + NEWLINE);
			writeOutput("        </barline>" + NEWLINE);
			break;
			case 7:
			writeOutput("            <bar-style>light-light</bar-style>" + NEWLINE);
			writeOutput("            <repeat direction=\"forward\" />" + NEWLINE);
			writeOutput("        </barline>" + NEWLINE);
			break;

		default:
			break;

		}
	}
	
	
	/**
	 * Queues a <clef> for the part owning the staff; processBarline writes it with the next
	 * attributes block.
	 */
	private void processClef(String line) {
		NotelistClef clef = new NotelistClef(line);
		int 	thisStaffNL,thisStaffXML,thisClefType,thisPart;
			
		thisStaffNL = clef.stf;
		// A staff the header did not map is written as staff 1.
		thisStaffXML = 	(gStaffToStaffMap[thisStaffNL] > 0) ? gStaffToStaffMap[thisStaffNL] : 1;
		
		thisPart = gStaffPartMap[thisStaffNL];
		thisClefType = clef.type;
		
		// gClefNum starts at 0 (no clef), so the first real clef on a staff is always written.
		// Later clefs are written only when they change, except that multi-staff parts write every
		// clef record.
		if (gClefNum[thisStaffNL] != thisClefType || gPartStaves[thisPart] > 1) {
			gClefTags[thisPart].append("                <clef number=\"" + thisStaffXML + "\">" + NEWLINE);
			gClefTags[thisPart].append("                    <sign>" + gClefs[thisClefType].sign + "</sign>" + NEWLINE);
			gClefTags[thisPart].append("                    <line>" + gClefs[thisClefType].line + "</line>" + NEWLINE);
			if (gClefs[thisClefType].octaveChange != 0) {
				gClefTags[thisPart].append("                    <clef-octave-change>" + gClefs[thisClefType].octaveChange + "</clef-octave-change>" + NEWLINE);
			}
			gClefTags[thisPart].append("                </clef>" + NEWLINE);
			gClefCountPart[thisPart]++;
		
			gClefNum[thisStaffNL] = thisClefType;
		}		
	}
	
	/** 
	* Process key signature, which is an attribute in MusicXML.
	* The key is written as fifths: the number of sharps, or minus the number of flats.
	*/
	private void processKeySignature(String line) {
		KeySignature keySig = new KeySignature(line);
		int 	thisStaffNL,thisPart;
		
		thisStaffNL = keySig.stf;
		thisPart = gStaffPartMap[thisStaffNL];
		
		
		// ignore ill-formed Notelist records
		if  (gKeySignatures[thisPart] == null || gKeySignatures[thisPart].length() > 0) return; // just in case the Notelist is malformed and repeats this definition
			if (keySig.numAcc == gKeySigNumAcc[thisPart] && keySig.shpFlt == gKeySigShpFlt[thisPart]) return;

		gKeySignatures[thisPart].append("                <key>" + NEWLINE);

		// Three flats give -3, and two accidentals of any kind other than 'b' give 2.
		int fifths = (keySig.shpFlt == 'b') ? -keySig.numAcc : keySig.numAcc;
				gKeySignatures[thisPart].append("                    <fifths>" + fifths + "</fifths>" + NEWLINE);			
		
		gKeySignatures[thisPart].append("                </key>" + NEWLINE);			
		gKeySigNumAcc[thisPart] = keySig.numAcc;
		// Stored so that later notes in this part choose flat or sharp spellings to match.
		gKeySigShpFlt[thisPart] = keySig.shpFlt;
	}

	private void processTimeSignature(String line) {
		TimeSignature timeSig = new TimeSignature(line);
		
		int		thisStaffNL,thisPart;
		
		thisStaffNL = timeSig.stf;
		thisPart = gStaffPartMap[thisStaffNL];
		
		// Only the first time record per part per measure is kept; processBarline clears the
		// buffer after writing.
		if (gTimeSignatures[thisPart] == null || gTimeSignatures[thisPart].length() > 0) return; // just in case the Notelist is malformed and repeats this definition
		
		gTimeSignatures[thisPart].append("                <time>" + NEWLINE);
		gTimeSignatures[thisPart].append("                    <beats>" +  timeSig.num + "</beats>" + NEWLINE);
		gTimeSignatures[thisPart].append("                    <beat-type>" + timeSig.denom + "</beat-type>" + NEWLINE);
		gTimeSignatures[thisPart].append("                </time>" + NEWLINE);
	}
	
	/**
	 * Queues one <direction> in the part of the dynamic's staff. processBarline writes it before
	 * the measure's notes, so it sits at the start of that measure.
	 */
	private void processDynamic(String line) {
		Dynamic dynamic = new Dynamic(line);
		int thisStaffNL,thisStaffXML,thisPart,thisType;
		
		thisStaffNL = dynamic.stf;
		thisStaffXML = gStaffToStaffMap[thisStaffNL];	
		thisPart = gStaffPartMap[thisStaffNL];
		thisType = dynamic.type;
		gDirections[thisPart].append("            <direction>" + NEWLINE);
		gDirections[thisPart].append("                <direction-type>" + NEWLINE);
		// Types 11 to 14 and 18 have no MusicXML element, so they become <other-dynamics/> with
		// the text as words.
		if ((thisType >= 11 && thisType <= 14) || thisType == 18) {
			gDirections[thisPart].append("                    <dynamics>" + NEWLINE);
			gDirections[thisPart].append("                        <other-dynamics/>" + NEWLINE);
			gDirections[thisPart].append("                    </dynamics>" + NEWLINE);
			gDirections[thisPart].append("                    <words>" + gDynamicsMap[thisType] + "</words>" + NEWLINE);
		}
		else
			if (thisType >= 22) {
			
				// Type 22 writes a diminuendo wedge and 23 a crescendo wedge.
				gDirections[thisPart].append("                    <wedge type=\""+ gDynamicsMap[thisType] + "\" spread=\"0\" />" + NEWLINE);
			}
			else {
				// For example, type 4 writes <p/> and type 17 writes <sfz/>.
				gDirections[thisPart].append("                <dynamics>" + NEWLINE);
				gDirections[thisPart].append("                    <" + gDynamicsMap[thisType] +  "/>" + NEWLINE);
				gDirections[thisPart].append("                </dynamics>" + NEWLINE);
				}
					
		gDirections[thisPart].append("                </direction-type>" + NEWLINE);
		gDirections[thisPart].append("                <staff>" + thisStaffXML +  "</staff>" +  NEWLINE);	
		gDirections[thisPart].append("            </direction>" + NEWLINE);
		// Each wedge gets a second direction with a stop wedge on the same staff.
		if (thisType >= 22) {
			gDirections[thisPart].append("            <direction>" + NEWLINE);
			gDirections[thisPart].append("                <direction-type>" + NEWLINE);
			gDirections[thisPart].append("                    <wedge type=\"stop\" relative-x=\"50\" spread=\"10\"/>" + NEWLINE);
			gDirections[thisPart].append("                </direction-type>" + NEWLINE);
			gDirections[thisPart].append("                <staff>" + thisStaffXML +  "</staff>" +  NEWLINE);	
			gDirections[thisPart].append("            </direction>"  + NEWLINE);
		}
		
	}
	
	private void processText(String line) {
		Text			text = new Text(line);
		
		
		int thisStaffNL,thisStaffXML,thisPart,thisVoice;
		
		thisStaffNL = text.stf;
		// A record with part 0 or less goes to part 1. Otherwise the staff map wins over the
		// record's own part, unless the staff is unmapped.
		thisPart = (text.npt > 0) ? ((gStaffPartMap[thisStaffNL] > 0) ? gStaffPartMap[thisStaffNL] : text.npt) : 1;
		thisVoice = (text.v > 0) ? text.v : 1; 
		thisStaffXML = (text.stf > 0) ? gStaffToStaffMap[thisStaffNL] : 1;
		
		// A lyric is queued until the next note of that part and voice. Other text becomes a words
		// direction at the start of the next measure written.
		if (text.code == 'L') { // it is a Lyric, always written as a single syllable
			gLyrics[thisPart][thisVoice].append("                <lyric number=\"" + thisVoice + "\">" + NEWLINE);
			gLyrics[thisPart][thisVoice].append("                    <syllabic>single</syllabic>" + NEWLINE);
			
			gLyrics[thisPart][thisVoice].append("                    <text>" + encodedChars(text.textStr) + "</text>" + NEWLINE);
			gLyrics[thisPart][thisVoice].append("                </lyric>" + NEWLINE);
		}
		else {
			gDirections[thisPart].append("            <direction placement=\"above\">" + NEWLINE);
			gDirections[thisPart].append("                <direction-type>" + NEWLINE);
			gDirections[thisPart].append("                    <words>" + encodedChars(text.textStr) + "</words>" + NEWLINE);
			gDirections[thisPart].append("                </direction-type>" + NEWLINE);
			gDirections[thisPart].append("                <staff>" + thisStaffXML + "</staff>" + NEWLINE);
			gDirections[thisPart].append("            </direction>" + NEWLINE);
		}
	}
	
	private void processTempoMark(String line) {
		Tempo tempo = new Tempo(line);
		
		// Tempo marks always go to the first part.
		int thisPart = 1;

		gDirections[thisPart].append("            <direction placement=\"above\">" + NEWLINE);
		gDirections[thisPart].append("                <direction-type>" + NEWLINE);
		// The shown text joins the tempo string and the metronome string; the <sound> tempo gets
		// the metronome string alone.
		gDirections[thisPart].append("                    <words>" + encodedChars(tempo.tempoStr + tempo.metroStr) + "</words>" + NEWLINE);
		gDirections[thisPart].append("                </direction-type>" + NEWLINE);
		gDirections[thisPart].append("                <sound tempo=\"" + tempo.metroStr + "\"/>" + NEWLINE);
		gDirections[thisPart].append("            </direction>" + NEWLINE);
	}

	private void processTuplet(String line) {
		Tuplet tuplet = new Tuplet(line);
		
		int thisPart,thisVoice;
		
		String		bracket = null,showNumber = null;

		thisPart = tuplet.npt;
		thisVoice = tuplet.v;		
		// The test reduces to whether the appearance is below 10. For example, 0 and 5 give
		// "none", while 10 and 101 give "actual".
		showNumber = ((tuplet.appearance - 100) < 10)
			&& (tuplet.appearance < 10)
			? ((tuplet.appearance >= 100) ? "actual": "none") : "actual";
		// Appearance 10 gives no bracket and 11 gives one.
		bracket = (tuplet.appearance % 10 == 0)? "no": "yes"; // bracket or not bracket
					
		// <tuplet type="start" placement="above"  show-number="none" bracket="yes"/>
		gNotations[thisPart][thisVoice].append("                    <tuplet type=\"start\" placement=\"above\" ");
		gNotations[thisPart][thisVoice].append("show-number=\"" + showNumber + "\" bracket=\"" + bracket + "\"/>" + NEWLINE);

		// Starting a tuplet resets the running and total sums, so any unfinished earlier tuplet in
		// this voice is dropped.
		gTupletNumerator[thisPart][thisVoice] = tuplet.num;
		gTupletDenominator[thisPart][thisVoice] = tuplet.denom;
		gTupletCurrent[thisPart][thisVoice] = 0; // note durations
		gTupletTotal[thisPart][thisVoice] = 0; // note durations
	}
	
	

	/**
	* Writes an inline Notelist comment as an XML comment.
	*/
	private void processComment(String line) {
		Comment comment = new Comment(line);

		// Written straight to output, not buffered, so it appears before the notes of the measure
		// still being built.
		writeOutput("<!--" + encodedChars(comment.commentString) + "-->"  + NEWLINE);
	}
	
	/**
	* Handle the %% header line, which gives the file name, the staves per Part and the first measure number.
	* Notice that the fileName is enclosed in quotes
	*  	%%Notelist-V2 file='example.nl' partstaves=2 1 startmeas=1
	*/
	private void processStructuredComment(String line) {
		int			nlStaff = 1, // index for Notelist staff numbers
					i,partNum,staffNum,thisPart,XMLStaff,stavesMaxThisPart;
		String[]	nameChunks,numberChunks,partStavesAry;
		
		
		// For "%%Notelist-V2 file='example.nl' partstaves=2 1 startmeas=1" the split on quotes
		// gives the prefix, the file name and " partstaves=2 1 startmeas=1".
		nameChunks = line.split("'");


		Pattern p = Pattern.compile("%%Notelist-V(\\d+) file=");

		Matcher result = p.matcher(nameChunks[0]);
		
		if (result.find()) {
			gNotelistVersion = Integer.parseInt(result.group(1));
		}
		
		gFilename = nameChunks[1];
		// Splitting on '=' gives " partstaves", "2 1 startmeas" and "1". Removing "startmeas"
		// leaves "2 1 ", which splits to "2" and "1", with the trailing empty string dropped. Any
		// parse failure throws to nl2xml.
		numberChunks = nameChunks[2].split("=");
		partStavesAry = (numberChunks[1].replaceFirst("startmeas","")).split(" ");
		gNumNLStaves = 0;
		gFirstMNNumber = Integer.parseInt((numberChunks[2]).trim());
	
		
		// For "2 1" this sets gPartStaves[1]=2 and gPartStaves[2]=1, with gNumNLStaves 3.
		for (i=0; i < partStavesAry.length; i++) {
			partNum = Integer.parseInt(partStavesAry[i]);
			gPartStaves[i+1] = partNum;
			gNumNLStaves += partNum;
		}

		
		writeOutput("    <work>" + NEWLINE);
		writeOutput("        <work-title>" + encodedChars(gFilename) + "</work-title>" + NEWLINE);
		writeOutput("    </work>" + NEWLINE);
		writeOutput("    <identification>" + NEWLINE);
		writeOutput("        <encoding>" + NEWLINE);
		writeOutput("            <software>NightXML Java v0.1 Notelist to MusicXML translator. ");   
		writeOutput(" Notelist file version " + gNotelistVersion + "</software>" + NEWLINE);				 
		writeOutput("        </encoding>" + NEWLINE);
		writeOutput("    </identification>" + NEWLINE);
		writeOutput("    <part-list>" + NEWLINE);
		// One score-part is written per leading nonzero staff count. With "2 1" the loop breaks at
		// i 3, so gNumParts becomes 2.
		for ( i = 1; i <= MAXSTAVES ; i++) {
			if (gPartStaves[i] > 0)
				writeOutput("        <score-part id=\"P" + i + "\">" + NEWLINE);
			else break;
			writeOutput("            <part-name>Part " + i + "</part-name>" + NEWLINE);
			writeOutput("        </score-part>" + NEWLINE);
		}
		gNumParts = i - 1; // how many Parts are there?
		writeOutput("    </part-list>" + NEWLINE);
		// Staff for XML
		gStaffPartMap[0] = 0;
		staffNum = 1;

		// Gives consecutive Notelist staves to each part in turn: staves 1 and 2 to part 1, staff
		// 3 to part 2.
		for (partNum = 1 ; partNum <= gNumParts; partNum++) {
			stavesMaxThisPart = staffNum+gPartStaves[partNum];
			for (; staffNum < stavesMaxThisPart; staffNum++) {
				gStaffPartMap[staffNum] = partNum;
				if (staffNum > 65) break;
			}
		if (partNum > 65) break;
		}
		
		// Numbers staves from 1 again inside each part, giving 1, 2, 1 for "2 1".
		for (thisPart = 1; thisPart <= MAXSTAVES; thisPart++) {
			if (gPartStaves[thisPart] > 0)
				for (XMLStaff=1; XMLStaff <= 	gPartStaves[thisPart]; XMLStaff++) {
					gStaffToStaffMap[nlStaff] = XMLStaff;
					nlStaff++;
				}
			else break;
		}
			
	}

	
	/***********************************************************************************
	 * 
	 * MusicXML to Notelist translation.
	 * <p> Partwise files are first converted to timewise,
	 * then passed to the xml2nl translet.</p>
	 * 
	 ***********************************************************************************/
	
	
	public void xml2nl(String xml, String fileType) {
		// Runs the MusicXML-to-Notelist translets and puts the result in the output pane,
		// replacing what was there. A partwise file is first turned into timewise, and the second
		// pass reads that timewise text from memory.
		StreamSource	timewiseSource = null;
		
		if  (fileType.equals("musicxmlpartwise")) {
			StringWriter swParttime = new StringWriter();
			// The file path is handed to StreamSource as its system id.
			StreamSource source = new StreamSource(xml);
						
			doTransform("parttime", ".", source, swParttime );
			
			// This holds whatever the first transform wrote, which may be empty if it failed.
			StringReader src = new StringReader(swParttime.toString());

			timewiseSource = new StreamSource(src);
		}
		else
			timewiseSource = new StreamSource(xml);	
			
			
		StringWriter result = new StringWriter();
		doTransform("xml2nl", ".", timewiseSource, result);
		outputText.setText(result.toString());
	}

	
	private void doTransform( String transletName, String packageName, StreamSource source, StringWriter result ) {
		try {
			// These are process-wide system properties, so they also pick the factory for any
			// later TransformerFactory.newInstance call.
			System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
			System.setProperty("java.endorsed.dirs", ".");
			
			TransformerFactory tf = null;
			
			try {
				// If creation fails, tf stays null and the first setAttribute throws; the outer
				// catch then reports it.
				tf = TransformerFactory.newInstance();
			}
			catch (TransformerFactoryConfigurationError pfe) {
				pfe.printStackTrace();
			}
			// Get a template based on name
			tf.setAttribute("translet-name", transletName); 
			tf.setAttribute("generate-translet", Boolean.FALSE);  
			tf.setAttribute("use-classpath", Boolean.TRUE);
			tf.setAttribute("jar-name", transletName + ".jar");
			 
			Templates templates = tf.newTemplates(new StreamSource());
			// Create a transformer to perform a transformation
			Transformer transformer = templates.newTransformer();
			
			StreamResult resultStream = new StreamResult(result);	
			
			transformer.transform(source, resultStream);
		 } 
		 catch (Exception e ) {
			 // On any failure the error is printed and shown, and result keeps whatever was
			 // written so far, possibly nothing.
			 System.err.println( "Exception: " + e );
			 e.printStackTrace();
			 JOptionPane.showMessageDialog(frame, "The translet " + transletName + " failed:" + NEWLINE + e,
				"Error", JOptionPane.ERROR_MESSAGE);
		 }  
	} 

	/**********************************************************************
	*
	* Internal classes GUI classes
	* 
	**********************************************************************/
	
	
	/**
	* Panel with fixed margins.
	*/
	static class InsetPanel extends JPanel {
		/**
		 * The margins are fixed at construction and returned for layout in place of the insets the
		 * border would give.
		 */
		Insets margins;

        // no default constructor
		InsetPanel(Insets margins) { 
			this.margins = margins; 
		}

		public Insets getInsets() { return margins; }
	}
	
	/**
	* open File action class
	*/
	static class openFileAction extends AbstractAction {
		private final NightXML owner;

        // no default constructor
		public openFileAction(NightXML owner) {
			super("Open File"); 
			this.owner = owner;
		}

		public void actionPerformed(ActionEvent ae) {
			// Both buttons stay disabled while the translation runs on the event thread. Both are
			// enabled again afterwards, even when no file was chosen.
			owner.inputButton.setEnabled(false);
			owner.outputButton.setEnabled(false);

			String fileType;
			if (getFileName()) {
				if (!(fileType = getFileType()).equals("")) {
					// This loads the input pane and clears the output pane before translating; its
					// return value is not used.
					owner.readInputFile(fileType);
					if		(fileType.startsWith("musicxml")) {
						// The wait cursor is set on the window for the length of the translation.
						owner.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						owner.xml2nl(owner.inputFileName.getPath(), fileType);
						owner.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					else
						if		(fileType.equals("notelist")) { 
							owner.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							owner.nl2xml(owner.inputFileName.getPath());
							owner.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
	   			} 
				else {
					JOptionPane.showMessageDialog(frame,
						"This does not appear to be either a" + NEWLINE +
				  		"Notelist or a MusicXML file.");
				}
			}

			owner.inputButton.setEnabled(true);
			owner.outputButton.setEnabled(true);
		}	
	
		/*************************************************************************
		*
		* Asks the user to choose the input file.
		*
		*************************************************************************/
		private boolean getFileName() {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int returnVal = chooser.showOpenDialog(owner);
			// Only an approved choice sets inputFileName; each other outcome shows a message and
			// returns false.
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				owner.inputFileName = chooser.getSelectedFile();//this is a File class
		 		return true;
			}
			else
				if (returnVal == JFileChooser.CANCEL_OPTION) {
					 JOptionPane.showMessageDialog(frame,
									"No file was chosen.");
					 return false;
			}
			else
				if (returnVal == JFileChooser.ERROR_OPTION) {
					 JOptionPane.showMessageDialog(frame,
									"An error occured. No file was chosen.");
			 return false;
			}
			else {
				 JOptionPane.showMessageDialog(frame,
								"Unknown operation occured.");
			 return false;
			}
		}

		/*************************************************************************
		*
		* @return file type, notelist, musicxmlpartwise, or musicxmltimewise
		*
		*************************************************************************/
		private String getFileType() {
	
			try {
				FileReader   file  = new FileReader(owner.inputFileName);
				owner.fileInput =  new BufferedReader(file);
				String		line1 = owner.fileInput.readLine(); // read 1st record
				StringBuffer lines = new StringBuffer("");
				lines.append(owner.fileInput.readLine())
					  .append(owner.fileInput.readLine())
					  .append(owner.fileInput.readLine());
				
				if (line1 != null) {
					// The type is decided by the first line: a %%Notelist header, or an XML
					// declaration or score DOCTYPE. Anything else gives the empty string.
					if (line1.startsWith("%%Notelist")) {
						owner.fileInput.close();
						return "notelist";
					}
					if (line1.startsWith("<?xml") || line1.startsWith("<!DOCTYPE score")) {
						owner.fileInput.close();
						
						if (lines.toString().matches("(?i).*partwise.*"))
								return "musicxmlpartwise";
						else			
								return "musicxmltimewise";
					}
				}
				owner.fileInput.close();
			}
			catch (IOException ioException) {
				JOptionPane.showMessageDialog( frame, "Error reading File", "Error 5: ",
							JOptionPane.ERROR_MESSAGE );      
				 // A read error ends the whole application after the dialog.
				 System.exit( 1 );
			}
				
			return "";
		}
	}
	
	/**
	*  readInputFile - reads the input file into the input text area.
	* @return true upon success, false upon failure.
	*/
	private boolean readInputFile(String fileType) {
		if (inputFileName != null) {
			outputButton.setEnabled(false);
			
			try {
				BufferedReader   fileInput;
				if (fileType.startsWith("notelist")) {
					// Notelist text is decoded as MacRoman for display; other files use the
					// platform default charset.
					fileInput = new BufferedReader( new InputStreamReader(
						new FileInputStream(inputFileName), "MacRoman") );
				}
				else {
					FileReader   file  = new FileReader(inputFileName);
					fileInput =  new BufferedReader(file);
				}
				// read replaces the pane's whole contents with the file.
				inputText.read(fileInput, inputFileName );
				fileInput.close();

				// Cleared here so that nl2xml, which only appends, starts from an empty pane.
				outputText.setText(""); // clear the output JTextArea
				return true;
			}
			catch (IOException ioException ) {
				JOptionPane.showMessageDialog( frame, "Error reading File", "Error 5: ",
					JOptionPane.ERROR_MESSAGE );      
				System.exit( 1 );
			}
		}
		return false;
	}
	
	
	/**
	* Writes the output text to a file chosen by the user.
	*/ 
	static class saveFileAction extends AbstractAction {
		private final NightXML owner;

		public saveFileAction(NightXML owner) {
			super("Save File");
			this.owner = owner;
		}

		public void actionPerformed(ActionEvent ae) {
			if(saveFileDialog()) {
				// Overwrites the chosen file with the output pane text in the platform default
				// charset; on failure it shows a dialog and leaves the pane unchanged.
				try (FileWriter fw = new FileWriter(owner.outputFileName)) {
					fw.write(owner.outputText.getText());
				}	
				catch (IOException ioException) {
					JOptionPane.showMessageDialog(owner,
						"Error Writing to File",
						"Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		/*************************************************************************
		*
		* @return true upon success, false upon failure
		*
		*************************************************************************/
		private boolean saveFileDialog() {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			File startingFolder = new File("."); //set this as the default starting folder
			fileChooser.setCurrentDirectory(startingFolder);
   		
			int result = fileChooser.showSaveDialog(owner);
			// Only Cancel stops here; every other result goes on to check the selected file.
			if (result == JFileChooser.CANCEL_OPTION)
				return false;
 
   			owner.outputFileName = fileChooser.getSelectedFile();
			if (owner.outputFileName == null || owner.outputFileName.getName().equals("")) {
				JOptionPane.showMessageDialog(owner,
					"Invalid File name",
					"Invalid File name",
					JOptionPane.ERROR_MESSAGE );
				return false;
			}
			return true;
		} // end of saveFileDialog
	} // end of saveFileAction
	
	/**
	 * Gives every part and voice, index 0 included, a fresh empty buffer. This is why later code
	 * can append to or take the length of any of them without null checks. nl2xml calls it at the
	 * start of each run.
	 */
	private void initStringBuffers() { 
		int		i,j;
		
		for (i = 0; i <= MAXPARTS; i++) {
			gKeySignatures[i] = new StringBuffer();
			gTimeSignatures[i] = new StringBuffer();
			gClefTags[i] = new StringBuffer();
			gDirections[i] = new StringBuffer();
			for (j = 0; j <= MAXVOICES; j++) {
				gMeasures[i][j] = new StringBuffer();
				gLyrics[i][j] = new StringBuffer();
				gNotations[i][j] = new StringBuffer();
			}
		}
	}


	// appends a tag string to the output text area
	private void writeOutput(String outputString) {
		// All Notelist-to-MusicXML output builds up in the output pane itself, and Save reads it
		// back from there.
		outputText.append(outputString);
	}

	
  // Returns a string where reserved characters have been replaced with XML character references,
  // and characters with codes of 130 and above with spaces.
  private static String encodedChars( String aTagFragment ){
    // "R&B <live>" becomes "R&amp;B &lt;live&gt;". Any char with code 130 or above becomes a
    // single space, so 233 turns into " ", while codes 128 and 129 pass through.
    StringBuffer result = new StringBuffer();
    
    StringCharacterIterator iterator = new StringCharacterIterator(aTagFragment);
    char character =  iterator.current();
    // An empty string gives DONE at once and returns an empty result.
    while (character != CharacterIterator.DONE ){
    	int charCode = character;
      if (character == '&'){
        result.append("&amp;");
      }
      else if (character == '<') {
        result.append("&lt;");
      }
      else if (character == '\'') {
        result.append("&apos;");
      }
      else if (character == '"') {
        result.append("&quot;");
      }
			else if (character == '>') {
        result.append("&gt;");
      }
			else if (charCode >= 130) {
	      result.append(" ");
    	}
      else {
        //the char is not a special one
        //add it to the result as is
        result.append(character);
      }
      character = iterator.next();
    }
    return result.toString();
  }
	
} // end NightXML
