/*
 * Drives the NightXML window's file conversion without a user, as its "Open File" action would
 * after a file is picked. Each conversion goes in one order: the chosen file is put into the
 * private inputFileName field, then openFileAction's getFileType names its type, then
 * readInputFile loads it, then nl2xml or xml2nl fills the outputText area. The tests parse that
 * output with DOM and XPath to check the MusicXML, or compare Notelist text exactly. Private
 * members are reached through reflection, so renaming them breaks these tests.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Runs the jobs of the NightXML window headless: what "Open File" does once a file is chosen.
 */
public class NightXMLTest {

	/**
	 * JUnit 4 builds a new test object for each test method, so each test starts with a fresh
	 * window; only a test that calls open twice shares one window between conversions.
	 */
	private final NightXML window = new NightXML();

	/**
	 * Resolved from the classpath root because the test class is in the default package; a missing
	 * resource makes getResource return null and the test fails there.
	 */
	private static File resource(String name) throws URISyntaxException {
		return new File(NightXMLTest.class.getResource(name).toURI());
	}

	/**
	 * The ".txt" suffix does not decide the type: a temp file holding timewise output is still
	 * reported as musicxmltimewise, so detection must rest on something other than the extension.
	 */
	private static File temp(String text) throws Exception {
		Path path = Files.createTempFile("nightxml", ".txt");
		path.toFile().deleteOnExit();
		return Files.writeString(path, text).toFile();
	}

	/**
	 * Takes the first declared method with a matching name, whatever its parameters, and only from
	 * the given class, not its superclasses. With overloads the pick depends on reflection order,
	 * and exceptions thrown by the target arrive wrapped in InvocationTargetException.
	 */
	private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Object field(String name) throws Exception {
		Field field = NightXML.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(window);
	}

	/**
	 * getFileType takes no arguments, so the file has to be stored in inputFileName before the
	 * call; a new action object is built for every query.
	 */
	private String fileType(File file) throws Exception {
		Field field = NightXML.class.getDeclaredField("inputFileName");
		field.setAccessible(true);
		field.set(window, file);
		return (String) call(new NightXML.openFileAction(window), NightXML.openFileAction.class, "getFileType");
	}

	/** "Open File" on a chosen file: its type, the input area, then the conversion into the output area. */
	private String open(File file) throws Exception {
		// The type string picks the converter: only "notelist" goes to nl2xml, and every other
		// value, the empty string included, goes to xml2nl with that type.
		String type = fileType(file);
		call(window, NightXML.class, "readInputFile", type);
		if (type.equals("notelist"))
			window.nl2xml(file.getPath());
		else
			window.xml2nl(file.getPath(), type);
		// The window's output area is the only result read back; nl2xml and xml2nl return nothing
		// that is used here.
		return ((JTextArea) field("outputText")).getText();
	}

	/**
	 * The factory's defaults leave namespaces off, so the XPath expressions below can use bare
	 * element names.
	 */
	private static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	/**
	 * XPath string conversion: a node set yields the text of its first node, or "" if it is empty;
	 * count() yields "2" rather than "2.0"; boolean() yields "true" or "false".
	 */
	private static String x(Document doc, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, doc);
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void openingANotelistFileShowsItsTimewiseMusicXML() throws Exception {
		Document doc = xml(open(resource("song.nl")));
		// The input area must hold the file text unchanged while the output holds the conversion.
		assertEquals(read(resource("song.nl")), ((JTextArea) field("inputText")).getText());
		assertEquals("Song", x(doc, "/score-timewise/work/work-title"));
		assertEquals("2", x(doc, "count(//score-part)"));
		assertEquals("1 2", x(doc, "concat(//measure[1]/@number, ' ', //measure[2]/@number)"));
		assertEquals("P1 P2", x(doc, "concat(//measure[2]/part[1]/@id, ' ', //measure[2]/part[2]/@id)"));
		String p1 = "//measure[1]/part[@id='P1']";
		// At 32 divisions a quarter lasts 32, so the quarter D4 on the next check has duration 32.
		assertEquals("32 2 4 4 2", x(doc, "concat(" + p1 + "/attributes/divisions, ' ', " + p1 + "/attributes/key/fifths, ' ', "
			+ p1 + "/attributes/time/beats, ' ', " + p1 + "/attributes/time/beat-type, ' ', " + p1 + "/attributes/staves)"));
		assertEquals("G2 F4", x(doc, "concat(" + p1 + "/attributes/clef[@number=1]/sign, " + p1 + "/attributes/clef[@number=1]/line, ' ', "
			+ p1 + "/attributes/clef[@number=2]/sign, " + p1 + "/attributes/clef[@number=2]/line)"));
		assertEquals("D4 32 1 1", x(doc, "concat(" + p1 + "/note[1]/pitch/step, " + p1 + "/note[1]/pitch/octave, ' ', "
			+ p1 + "/note[1]/duration, ' ', " + p1 + "/note[1]/voice, ' ', " + p1 + "/note[1]/staff)"));
		assertEquals("F 1 true", x(doc, "concat(" + p1 + "/note[2]/pitch/step, ' ', " + p1 + "/note[2]/pitch/alter, ' ', boolean(" + p1 + "/note[2]/chord))"));
		assertEquals("1", x(doc, "count(//chord)"));
		assertEquals("start stop", x(doc, "concat(" + p1 + "/note[1]//slur/@type, ' ', " + p1 + "/note[3]//slur/@type)"));
		assertEquals("la", x(doc, p1 + "/note[1]/lyric/text"));
		assertEquals("3 start stop", x(doc, "concat(" + p1 + "/note[4]/time-modification/actual-notes, ' ', "
			+ p1 + "/note[4]//tuplet/@type, ' ', " + p1 + "/note[6]//tuplet/@type)"));
		// The backup of 128 is a whole 4/4 measure (4 × 32), which brings voice 2 on staff 2 back
		// to the start of the measure.
		assertEquals("128 D3 2 2 start stop", x(doc, "concat(" + p1 + "/backup/duration, ' ', " + p1 + "/note[8]/pitch/step, "
			+ p1 + "/note[8]/pitch/octave, ' ', " + p1 + "/note[8]/voice, ' ', " + p1 + "/note[8]/staff, ' ', "
			+ p1 + "/note[8]//tied/@type, ' ', //measure[2]/part[1]/note[4]//tied/@type)"));
		assertEquals("true", x(doc, "boolean(" + p1 + "/direction/direction-type/dynamics/mf)"));
		assertEquals("light-light light-heavy", x(doc, "concat(//measure[1]/part[2]/barline/bar-style, ' ', //measure[2]/part[1]/barline/bar-style)"));
	}

	@Test
	public void openFileTellsNotelistPartwiseTimewiseAndNeither() throws Exception {
		assertEquals("notelist", fileType(resource("song.nl")));
		assertEquals("musicxmlpartwise", fileType(resource("song-partwise.xml")));
		assertEquals("musicxmltimewise", fileType(temp(open(resource("song.nl")))));
		// Text that is neither format gives the empty string, not an exception.
		assertEquals("", fileType(temp("Just some notes\non a plain page\n")));
	}

	@Test
	public void notelistRecordsAreWrittenOnceEach() throws Exception {
		String out = open(resource("sample.nl"));
		Document doc = xml(out);
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
		// the number of matches: "x<!-- a comment-->y" splits into 2 pieces, giving 1.
		assertEquals(1, out.split("<!-- a comment-->", -1).length - 1);
		assertEquals("true true", x(doc, "concat(boolean(//measure[1]/part[1]/note[1]/notations/fermata), ' ', "
			+ "boolean(//measure[1]/part[1]/note[3]//articulations[staccato and accent]))"));
		assertEquals("G 16th 0", x(doc, "concat(//note[grace]/pitch/step, ' ', //note[grace]/type, ' ', count(//note[grace]/duration))"));
		// A whole rest at 32 divisions lasts 4 × 32 = 128.
		assertEquals("3 3", x(doc, "concat(count(//note[rest][type='whole'][duration=128]), ' ', count(//part[@id='P2']/note[rest]))"));
		assertEquals("1 2 0", x(doc, "concat(count(//multiple-rest), ' ', //measure[2]/part[1]/attributes/measure-style/multiple-rest, ' ', "
			+ "count(//measure[3]//attributes))"));
		assertEquals("128", x(doc, "//measure[1]/part[1]/backup/duration"));
	}

	@Test
	public void everyModifierOfANoteIsWritten() throws Exception {
		Document doc = xml(open(temp("%%Notelist-V2 file='Mods' partstaves=1 startmeas=1\n"
			+ "N t=0 v=1 npt=1 stf=1 dur=4 dots=0 nn=60 acc=0 eAcc=3 pDur=456 vel=75 ...... appear=1 mods=1:10:11:12:13:14:15:17:18:19:21:22:23\n"
			+ "/ t=480 type=1\n")));
		// The 13 codes after mods= must produce 4 technical, 4 ornament and 4 articulation
		// elements plus one fermata, 13 in total, with fingering text "1".
		String tags = x(doc, "concat(count(//technical/*), count(//ornaments/*), count(//articulations/*), count(//notations/fermata), "
			+ "//fingering, boolean(//technical[harmonic and up-bow and down-bow]), boolean(//ornaments[trill-mark and mordent and inverted-mordent and turn]), "
			+ "boolean(//articulations[accent and strong-accent and staccato and tenuto]))");
		assertEquals("44411truetruetrue", tags);
	}

	@Test
	public void aGraceNoteReadsTheChordFlagAlone() throws Exception {
		String out = open(temp("%%Notelist-V2 file='Grace' partstaves=1 startmeas=1\n"
			+ "G t=0 v=1 npt=1 stf=1 dur=6 dots=0 nn=62 acc=0 eAcc=3 pDur=0 vel=75 .)(><T appear=1\n"
			+ "N t=0 v=1 npt=1 stf=1 dur=4 dots=0 nn=60 acc=0 eAcc=3 pDur=456 vel=75 ...... appear=1\n"
			+ "/ t=480 type=1\n"));
		// The grace record carries marks, yet the expected output has one grace element and no
		// notations element at all.
		assertEquals("1 0", x(xml(out), "concat(count(//grace), ' ', count(//notations))"));
	}

	@Test
	public void dotsAndVoicesAfterAGapGiveTheRightTimes() throws Exception {
		// In Notelist time a quarter is 480 ticks, so a double-dotted quarter lasts 480 + 240 +
		// 120 = 840, which is where the barline sits.
		Document doc = xml(open(temp("%%Notelist-V2 file='Times' partstaves=1 startmeas=1\n"
			+ "N t=0 v=1 npt=1 stf=1 dur=4 dots=2 nn=60 acc=0 eAcc=3 pDur=800 vel=75 ...... appear=1\n"
			+ "N t=0 v=3 npt=1 stf=1 dur=4 dots=0 nn=48 acc=0 eAcc=3 pDur=456 vel=75 ...... appear=1\n"
			+ "/ t=840 type=1\n")));
		// At 32 divisions the same note lasts 32 + 16 + 8 = 56, and the backup must equal it for
		// voice 3 to start at time 0.
		assertEquals("56 56 3", x(doc, "concat(//note[1]/duration, ' ', //backup/duration, ' ', //backup/following-sibling::note/voice)"));
	}

	@Test
	public void aLonePercentNoteheadTenAndNotesAfterTheLastBarlineAreKept() throws Exception {
		Document doc = xml(open(temp("%%Notelist-V2 file='Kept' partstaves=1 startmeas=1\n%\n"
			+ "N t=0 v=1 npt=1 stf=1 dur=4 dots=0 nn=60 acc=0 eAcc=3 pDur=456 vel=75 ...... appear=10\n"
			+ "/ t=480 type=1\n"
			+ "N t=480 v=1 npt=1 stf=1 dur=4 dots=0 nn=62 acc=0 eAcc=3 pDur=456 vel=75 ...... appear=1\n")));
		// The note after the final barline must open a second measure, which gets no barline of
		// its own.
		assertEquals("none D 1", x(doc, "concat(//measure[1]//notehead, ' ', //measure[2]//step, ' ', count(//measure[2]//barline))"));
	}

	@Test
	public void aSecondFileInTheSameWindowIsConvertedAsTheFirst() throws Exception {
		String first = open(resource("song.nl"));
		// Equal output from a second run shows that state left over from the first conversion does
		// not alter the next one.
		assertEquals(first, open(resource("song.nl")));
	}

	@Test
	public void openingATimewiseMusicXMLFileShowsItsNotelist() throws Exception {
		File timewise = temp(open(resource("song.nl")));
		String notelist = open(timewise);
		// The timewise file is itself nl2xml output, so this checks a full Notelist to MusicXML to
		// Notelist round trip.
		assertEquals(read(resource("song-xml2nl.nl")), notelist);
		// Saved and opened again, the Notelist gives the same MusicXML, comments aside.
		assertEquals(read(timewise).replaceAll("<!--.*-->\n", ""), open(temp(notelist)));
	}

	@Test
	public void openingAPartwiseMusicXMLFileShowsTheSameNotelist() throws Exception {
		// The partwise and timewise forms of the same song must yield the identical Notelist.
		assertEquals(read(resource("song-xml2nl.nl")), open(resource("song-partwise.xml")));
	}

	@Test
	public void xml2nlCountsTimeWithEachPartsDivisionsAndStavesThroughTheScore() throws Exception {
		// Part A starts at 32 divisions and changes to 4 in measure 1, while part B uses 8. Every
		// one of them must map a quarter to 480 ticks: 128/32, 8/8 and 16/4 are all whole numbers
		// of quarters.
		String out = open(temp("<?xml version=\"1.0\"?>\n<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.1 Partwise//EN\"\n"
			+ " \"http://www.musicxml.org/dtds/partwise.dtd\">\n<score-partwise><movement-title>Div</movement-title>"
			+ "<part-list><score-part id=\"A\"/><score-part id=\"B\"/></part-list><part id=\"A\">"
			+ "<measure number=\"0\"><attributes><divisions>32</divisions><staves>2</staves><clef number=\"2\"><sign>percussion</sign></clef>"
			+ "<clef><sign>F</sign><line>3</line></clef></attributes><note><pitch><step>C</step><octave>4</octave></pitch><duration>128</duration>"
			+ "<type>whole</type><notehead filled=\"yes\">diamond</notehead></note>"
			+ "<barline><bar-style>heavy-light</bar-style><repeat direction=\"forward\"/></barline></measure>"
			+ "<measure number=\"1\"><attributes><divisions>4</divisions><measure-style><multiple-rest>2</multiple-rest></measure-style></attributes>"
			+ "<note dynamics=\"50\"><pitch><step>B</step><alter>-1</alter><octave>3</octave></pitch><duration>8</duration><type>half</type>"
			+ "<accidental>flat</accidental><staff>2</staff></note><forward><duration>8</duration></forward>"
			+ "<barline location=\"right\"><bar-style>light-heavy</bar-style><repeat direction=\"backward\"/></barline></measure>"
			+ "<measure number=\"2\"><note><rest measure=\"yes\"/><duration>16</duration></note>"
			+ "<barline location=\"left\"><bar-style>light-light</bar-style></barline></measure></part>"
			+ "<part id=\"B\"><measure number=\"0\"><attributes><divisions>8</divisions><key><fifths>-3</fifths></key></attributes>"
			+ "<direction><direction-type><wedge type=\"stop\"/><words>a tempo</words></direction-type><sound tempo=\"90\"/></direction>"
			+ "<note><pitch><step>C</step><octave>4</octave></pitch><duration>8</duration><type>quarter</type></note>"
			+ "<backup><duration>8</duration></backup><note><pitch><step>E</step><octave>4</octave></pitch><duration>16</duration>"
			+ "<voice>2</voice><type>half</type></note></measure><measure number=\"1\"/><measure number=\"2\"/></part></score-partwise>\n"));
		// Part A has 2 staves, so part B's single staff is numbered 3 across the score. Each
		// measure spans 4 × 480 = 1920 ticks, giving bars at 1920, 3840 and 5760. In measure 1 the
		// half B flat (8 at 4 divisions, so 960 ticks) plus the forward of 8 fills the bar.
		assertEquals("%%Notelist-V2 file='Div' partstaves=2 1 startmeas=0\n"
			+ "C stf=2 type=12\n"
			+ "N t=0 v=1 npt=1 stf=1 dur=2 dots=0 nn=60 acc=0 eAcc=3 pDur=1920 vel=75 ...... appear=6\n"
			+ "K stf=3 KS=3 b\n"
			+ "M stf=3 'a tempo' q=90\n"
			+ "N t=0 v=1 npt=2 stf=3 dur=4 dots=0 nn=60 acc=0 eAcc=3 pDur=480 vel=75 ...... appear=1\n"
			+ "N t=0 v=2 npt=2 stf=3 dur=3 dots=0 nn=64 acc=0 eAcc=3 pDur=960 vel=75 ...... appear=1\n"
			+ "/ t=1920 type=5\n"
			+ "R t=1920 v=1 npt=1 stf=1 dur=-2 dots=0 ...... appear=1\n"
			+ "N t=1920 v=1 npt=1 stf=2 dur=3 dots=0 nn=58 acc=2 eAcc=2 pDur=960 vel=45 ...... appear=1\n"
			+ "/ t=3840 type=6\n"
			+ "R t=3840 v=1 npt=1 stf=1 dur=-1 dots=0 ...... appear=1\n"
			+ "/ t=5760 type=1\n", out);
	}
}
