package app.dict.download.util;

/**
 * Base of the objects that a web page reaches through addJavascriptInterface.
 */
public abstract class BaseJsInterface {
}
