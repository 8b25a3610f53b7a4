package app.dict.download

/**
 * One row of the menu: its icon, its title (titleText, where set, in place of titleRes) and a
 * summary shown under it when not empty.
 */
data class MainMenu(
    val icon: Int,
    val titleRes: Int,
    val titleText: String = "",
    val summary: String = ""
)
