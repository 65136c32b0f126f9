/** Where the navigator's info page is scrolled to. */
final class Sequence
{
	// The first line of the page shown.
	static int index;
}
