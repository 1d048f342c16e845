/*
 * Error-reporting task base that keeps a JSON object in a public field for subclasses.
 */
package unnamed;

public abstract class AbstractKeyedTask extends ErrorReporter {
    public JsonObject json;

    public AbstractKeyedTask(SsmImClient handler, JsonObject json) {
        super(handler);
        this.json = json;
    }
}
