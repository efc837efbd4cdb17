package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * ExternalDeclaration transformer: sets CURRENT_LOCATION to TOP and handles
 * all child nodes.
 */
public class ExternalDeclarationTransformer extends AbstractTransformer {

    /*
     * (non-Javadoc)
     * 
     * @see de.talletec.pes.state.engine.AbstractTransformer#transformNode(org.w3c.dom.Node,
     *      java.util.Map, de.talletec.pes.state.model.TAModel,
     *      de.talletec.pes.state.model.SCModel)
     */
    @Override
    public void transformNode(Node current, Map<String, Object> environment, TAModel ta,
            SCModel scModel) {
        // TOP is set before the children are visited, so function definitions found here take the
        // global branch of FunctionDefinitionTransformer.
        environment.put("CURRENT_LOCATION", LocationType.TOP);
        this.handleChildNodes(current, environment, ta, scModel);
    }

}
