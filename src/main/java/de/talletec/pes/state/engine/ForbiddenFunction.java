/*
 * Rejects every call it handles: whatever the receivers or arguments, createFunctionCall only
 * passes the function name to reportError with an unsupported-method message.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ForbiddenFunction extends AbstractFunction implements
        KnownFunctionTransformer {
    @Override
    public void createFunctionCall(String functionName,
            Stack<String> receivers, List<String> args,
            Map<String, Object> environment, TAModel ta, SCModel scModel) {
        reportError(functionName, "This method is not supported.");
    }
}
