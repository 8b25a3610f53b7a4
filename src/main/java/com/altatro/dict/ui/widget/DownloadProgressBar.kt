/*
 * Declares an empty class with no members or behavior.
 */
package com.altatro.dict.ui.widget

class DownloadProgressBar
