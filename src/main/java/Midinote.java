/**
 * Plain holder pairing a sharp-spelled letter and flag with a flat-spelled letter and flag.
 */
public class Midinote {
	public char letterSharp;
	public char letterFlat;
	public boolean sharp;
	public boolean flat;
	
	public Midinote(char aletterSharp, boolean asharp, char aletterFlat, boolean aflat){
		letterSharp = aletterSharp;
		letterFlat = aletterFlat;
		sharp = asharp;
		flat = aflat;
	}
}
