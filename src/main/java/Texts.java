/**
 * Fixed labels for the HUD and finish; both place arrays hold eight entries, indexed by the
 * player's standings place from 0.
 */
public final class Texts
{
	public static String positionLabel = "POS";
	public static String lapLabel = "LAP";
	public static String resultText = "FINISHED";
	public static String[] placeTexts = {"1ST PLACE", "2ND PLACE", "3RD PLACE", "4TH PLACE", "5TH PLACE", "6TH PLACE",
			"7TH PLACE", "8TH PLACE"};
	public static String[] challengePlaceTexts = {"CHALLENGE WON", "CHALLENGE LOST", "CHALLENGE LOST",
			"CHALLENGE LOST", "CHALLENGE LOST", "CHALLENGE LOST", "CHALLENGE LOST", "CHALLENGE LOST"};
}
