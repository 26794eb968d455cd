/**
 * Fixed display text: a menu title, plus the title and message shown when licence verification
 * fails.
 */
final class AppStrings {
	public static final String menuTitle = "Menu";
	public static final String errorTitle = "Error";
	public static final String errorMessage = "The licence could not be verified.";
}
