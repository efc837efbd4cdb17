/*
 * Turns one class instance of a SystemC-style model into parts of a timed-automata model: prefixed
 * variables, event template instances with their channels, and per-process sensitivity, timeout
 * and starter instances. It also instantiates function templates whose parameters are bound
 * through string-to-string name maps. Transformers form a tree that mirrors instance nesting, and
 * createChildClassInstanceTransformers has to run before createClassInstance, because the latter
 * looks its children up by instance. Every emitted name joins the hierarchy prefix, the instance
 * name and the member name with "$". createParamMap builds the maps and instantiateAndBindMethod
 * consumes them, recursing through calls into member instances, ports and sockets and merging the
 * callees' maps back under a prefix. With partial-order reduction active, starters and function
 * instances also take atomic block numbers from a counter kept in the model.
 */
package de.talletec.pes.sc2uppaal.engine;

import de.talletec.pes.state.model.Constants;
import de.talletec.pes.state.model.SCConstants;
import de.talletec.pes.state.model.TABroadcastChannel;
import de.talletec.pes.state.model.TAChannel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATemplateInstance;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.sc2uppaal.tamodel.VariableConverter;
import de.talletec.pes.syscir.analysis.data_race_analyzer.AtomicBlock;
import de.talletec.pes.syscir.engine.util.Pair;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCConnectionInterface;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCMODIFIER;
import de.talletec.pes.syscir.sc_model.SCPORTSCSOCKETTYPE;
import de.talletec.pes.syscir.sc_model.SCPROCESSTYPE;
import de.talletec.pes.syscir.sc_model.SCPort;
import de.talletec.pes.syscir.sc_model.SCPortInstance;
import de.talletec.pes.syscir.sc_model.SCProcess;
import de.talletec.pes.syscir.sc_model.SCSocketInstance;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.AccessExpression;
import de.talletec.pes.syscir.sc_model.expressions.BinaryExpression;
import de.talletec.pes.syscir.sc_model.expressions.ConstantExpression;
import de.talletec.pes.syscir.sc_model.expressions.EventNotificationExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCEvent;
import de.talletec.pes.syscir.sc_model.variables.SCKnownType;
import de.talletec.pes.syscir.sc_model.variables.SCPeq;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One transformer stands for one class instance. The prefix a child receives is built from the
 * parent's hPrefix, the parent's instance name and "$", so hPrefix spells out the chain of
 * enclosing instances.
 */
public class ClassInstanceTransformer extends HierarchicalTransformer
{
    // Logger
    private static Logger logger = LogManager.getLogger(ClassInstanceTransformer.class.getName());

    // Prefix divider
    private static final String DIV = "$";

    private final SCClassInstance scclassIns;
    private final SCClass scclass;
    private final Transformer mainTransformer;

    /**
     * The transformer registers itself with the main transformer while it is being built, so every
     * transformer created during tree construction is known there as soon as it exists.
     */
    public ClassInstanceTransformer(final SCClassInstance scclassIns, final String prefix,
            final Transformer mainTransformer, final HierarchicalTransformer outerClInstTrans)
    {
        // this constructor connects the hierarchy of the
        // ClassInstanceTransformers
        super(outerClInstTrans, prefix);

        this.scclassIns = scclassIns;
        this.scclass = scclassIns.getSCClass();
        this.mainTransformer = mainTransformer;
        mainTransformer.addClassInstTrans(this);
    }

    public SCClassInstance getClassInstance()
    {
        return scclassIns;
    }

    /**
     * Walks the members depth-first. Known-type members are handed to the known-type transformer
     * at once. Module and channel members get their own transformer, which recurses; other
     * class-typed members are skipped. Local variables of member functions are handled the same
     * way, except that class-typed locals get a transformer without the module/channel check.
     */
    public void createChildClassInstanceTransformers()
    {
        // Iterate over members of the module instances' class and find known
        // types inside them:
        for (final SCVariable scvar : scclass.getMembers())
        {
            String prefix = hPrefix + scclassIns.getName() + DIV;

            if (scvar instanceof SCKnownType)
            {
                mainTransformer.getKnownTypeTransformer().transformKnownType((SCKnownType) scvar, prefix,
                        mainTransformer, this);
            }
            else if (scvar instanceof SCClassInstance)
            {
                // Only module and channel instances become children here. A plain class-typed
                // member gets no transformer and is not recursed into.
                if (scvar.isSCModule() || scvar.isChannel())
                {
                    ClassInstanceTransformer modInsTrans = new ClassInstanceTransformer((SCClassInstance) scvar, prefix,
                            mainTransformer, this);
                    modInsTrans.createChildClassInstanceTransformers();
                }
            }
        }

        // Iterate over used functions of the module instances' class and find
        // known types inside them:
        for (final SCFunction memFunc : scclass.getMemberFunctions())
        {
            // Locals are named under their function, e.g. function "run" of instance "top" with an
            // empty hPrefix gives "top$run$". Constructor locals use just "top$", so they share
            // the namespace of the instance's members.
            String prefix = hPrefix + scclassIns.getName() + DIV + memFunc.getName() + DIV;

            // if the function is a constructor add the correct prefix!
            if (memFunc.equals(scclass.getConstructor()))
            {
                prefix = hPrefix + scclassIns.getName() + DIV;
            }

            for (final SCVariable locVar : memFunc.getLocalVariables())
            {
                if (locVar instanceof SCKnownType)
                {
                    final SCKnownType kt = (SCKnownType) locVar;
                    mainTransformer.getKnownTypeTransformer().transformKnownType(kt, prefix, mainTransformer, this);
                }
                else if (locVar instanceof SCClassInstance)
                {
                    SCClassInstance localInstance = (SCClassInstance) locVar;
                    ClassInstanceTransformer modInsTrans = new ClassInstanceTransformer(localInstance, prefix,
                            mainTransformer, this);
                    modInsTrans.createChildClassInstanceTransformers();
                }
            }
        }
    }

    /**
     * Emits the instance into the model in a fixed order: members (recursing into module and
     * channel children), events, request-update wiring, one block of instances per process, and
     * finally the class-typed locals of member functions. It relies on the transformers made by
     * createChildClassInstanceTransformers for every child it looks up.
     */
    public void createClassInstance(SCSystem sc, TAModel ta)
    {
        String fullPrefix = hPrefix + scclassIns.getName() + DIV;

        // Getting the "real" class for the parameters and creating a map with
        // the needed data

        List<SCClass> classFathers = scclass.getInheritFrom();
        // This map has empty localPrefix and threadPrefix. Its keys are the bare names a template
        // uses (member, event channel and function parameter names), and its values are the
        // instance-qualified names.
        HashMap<String, String> params = createParamMap(fullPrefix, "", "", classFathers, ta, sc);

        // get Channel initialisation values
        HashMap<SCVariable, Expression> initVars = getInitValForMembers(scclassIns);

        for (SCVariable scvar : scclass.getMembers())
        {
            // Module and channel members are emitted by their own transformers. The cast assumes
            // such a member is an SCClassInstance.
            if (scvar.isSCModule() || scvar.isChannel())
            {
                ClassInstanceTransformer modInsTrans = getChildClassInstanceTransformerByInstance((SCClassInstance) scvar);
                modInsTrans.createClassInstance(sc, ta);
            }
            else if (scvar instanceof SCPeq)
            {
                // A PEQ gets no variable here. It is wired through PeqTransformer when some
                // function notifies it, in instantiateAndBindMethod.
                continue;
            }
            else
            {
                // Every remaining member becomes a global TA variable named with the full prefix,
                // e.g. member "x" of "top" becomes "top$x".
                TAVariable tavar = VariableConverter.convertVariable(scvar);
                tavar.addPrefix(fullPrefix);

                // search for initial value:
                Expression initValue = initVars.get(scvar);

                // Only const members found by getInitValForMembers carry an initial value. The
                // members it names get the instance prefix, e.g. "gain + 1" becomes "s1$gain + 1".
                if (initValue != null)
                {
                    // Each member name of the class is rewritten to its prefixed form. The
                    // lookbehind rejects a preceding word character, "$", "." or ">", so "a.gain",
                    // "p->gain" and an already prefixed "s1$gain" stay unchanged.
                    // Matcher.quoteReplacement keeps the "$" in the replacement literal; without
                    // it, "$" would be read as a group reference.
                    String text = initValue.toStringNoSem();
                    for (SCVariable member : scclass.getMembers())
                        text = text.replaceAll("(?<![\\w$.>])" + member.getName() + "(?![\\w$])",
                                Matcher.quoteReplacement(fullPrefix + member.getName()));
                    // The rewritten text is stored as a constant expression, so it is emitted
                    // verbatim as the variable's initial value.
                    tavar.setInitValue(new ConstantExpression(null, text));
                }

                ta.addVariable(tavar);
            }
        }

        // create SCEvent templates
        for (SCEvent event : scclass.getEvents())
        {
            // For event "ev" of instance "top" with an empty hPrefix, this gives instance
            // "top$ev", broadcast channel "top$ev$wait", channels "top$ev$notify" and
            // "top$ev$notify_imm", and integer "top$ev$notify_t". The connected names must match
            // the variables added below.
            String evName = fullPrefix + event.getName();
            // The model must already hold a template named "SCEventTemplate". Each event gets its
            // own instance of it.
            TATemplate ev = ta.getTemplates().get("SCEventTemplate");
            TATemplateInstance evInst = ev.getInstance(evName);

            evInst.connectParameter("notify", evName + DIV + "notify");
            evInst.connectParameter("notify_imm", evName + DIV + "notify_imm");
            evInst.connectParameter("wait", evName + DIV + "wait");
            evInst.connectParameter("notify_t", evName + DIV + "notify_t");

            ta.addTemplateInstance(evInst);

            // add needed channels:
            ta.addVariable(
                    new TABroadcastChannel(evName + DIV + "wait"));

            ta.addVariable(
                    new TAChannel(evName + DIV + "notify"));

            ta.addVariable(
                    new TAChannel(evName + DIV + "notify_imm"));

            ta.addVariable(
                    new TAInteger(evName + DIV + "notify_t"));
        }

        // The instance name and the hierarchy prefix are passed separately. handleRequestUpdate
        // joins them for channel and starter names but uses the hierarchy prefix alone to place a
        // zero-time update function.
        handleRequestUpdate(scclassIns.getName() + DIV, hPrefix, ta, sc, params, classFathers);

        // Processes are numbered in the order getProcesses returns them, so the second process of
        // "top" gets names under "top$thread1$", such as "top$thread1$sensitivechan".
        int i = 0;
        for (SCProcess modProcess : scclass.getProcesses())
        {
            // Each process works on its own copy of the map, so its "sensitive" and timeout-event
            // entries do not leak into the next process. A shallow copy is enough because keys and
            // values are strings.
            HashMap<String, String> threadParams = (HashMap<String, String>) params.clone();
            String threadPrefix = "thread" + i + DIV;
            // createSensitivity creates the broadcast channel whose name is stored as "sensitive"
            // on the next line; the two name patterns must stay identical.
            createSensitivity(fullPrefix, modProcess, i, classFathers, ta, sc);
            threadParams.put("sensitive", fullPrefix + threadPrefix + "sensitivechan");

            createTimeoutEvent(fullPrefix + threadPrefix, threadParams, ta);

            createThreadStarter(modProcess, ta, threadPrefix, fullPrefix);

            SCFunction threadFunction = modProcess.getFunction();
            // The thread prefix carries the thread index, so a time-consuming thread function and
            // its time-consuming callees get one copy per thread. No thread map, no noopt and no
            // socket index are used here.
            instantiateAndBindMethod(threadFunction,
                    hPrefix + scclassIns.getName() + DIV + "thread" + i + DIV,
                    hPrefix, threadParams, null,
                    classFathers, sc, ta, false, -1, modProcess);

            i += 1;
        }

        // Class-typed locals of member functions are emitted last, through the transformers built
        // for them in createChildClassInstanceTransformers.
        for (final SCFunction memFunc : scclass.getMemberFunctions())
        {
            for (final SCVariable locVar : memFunc.getLocalVariables())
            {
                if (locVar instanceof SCClassInstance)
                {
                    ClassInstanceTransformer modInsTrans = getChildClassInstanceTransformerByInstance(
                            (SCClassInstance) locVar);
                    modInsTrans.createClassInstance(sc, ta);
                }
            }
        }
    }

    /**
     * Collects initial values of const members only. A declared initial value wins. Otherwise any
     * BinaryExpression in the constructor whose left operand prints exactly as the member's name
     * counts; when several do, the last one found is kept. Non-const members never get an entry.
     */
    public static HashMap<SCVariable, Expression> getInitValForMembers(SCClassInstance scclassIns)
    {
        HashMap<SCVariable, Expression> initVars = new HashMap<SCVariable, Expression>();
        SCClass scclass = scclassIns.getSCClass();
        // handle sc_clock since it cant be accessed via const variables
        if (scclass.getName().equals("sc_clock") && scclassIns.getInitialValueCount() == 3)
        {
            List<Expression> initExpr = scclassIns.getDeclaration().getInitialValues();
            int period = SCConstants.getTimeUnits(initExpr.get(1).toStringNoSem(), initExpr.get(2).toStringNoSem());
            // Index 2 is removed before index 1, so removing the first element does not shift the
            // one still to be removed.
            initExpr.remove(2);
            initExpr.remove(1);
            initExpr.add(new ConstantExpression(null, Integer.toString(period)));
        }
        for (SCVariable var : scclass.getMembers())
        {
            if (var.isConst())
            {
                if (var.hasInitialValue())
                    initVars.put(var, var.getDeclaration().getFirstInitialValue());
                else
                {
                    if (scclass.getConstructor() != null)
                    {
                        for (Expression expr : scclass.getConstructor().getAllExpressions())
                        {
                            if (expr instanceof BinaryExpression)
                            {
                                BinaryExpression be = (BinaryExpression) expr;
                                if (be.getLeft().toStringNoSem().equals(var.getName()))
                                {
                                    initVars.put(var, be.getRight());
                                }
                            }
                        }
                    }
                }
            }
        }

        return initVars;
    }

    /**
     * Instantiates the per-class, per-thread sensitivity template
     * "<class>$thread<i>$sensitiveTemp", which the model must already contain, under this
     * instance's prefix. Its "sensitive" parameter goes to a new broadcast channel. Each
     * sensitivity entry is then bound to a wait channel: a port entry to the events of the channel
     * bound to that port, and a module event to its own wait channel. Entries that are neither
     * stay unconnected.
     */
    private void createSensitivity(String instPrefix, SCProcess process, int threadIndex, List<SCClass> classFathers,
            TAModel ta, SCSystem sc)
    {
        // get the template to instantiate
        String sensTempName = scclass.getName() + DIV + "thread" + threadIndex + DIV + "sensitive" + "Temp";
        String sensInstName = instPrefix + "thread" + threadIndex + DIV + "sensitive";
        String sensChanName = instPrefix + "thread" + threadIndex + DIV + "sensitivechan";
        TATemplateInstance instance = new TATemplateInstance(
                ta.getTemplates().get(sensTempName),
                sensInstName);

        ta.addVariable(
                new TABroadcastChannel(sensChanName));

        instance.connectParameter("sensitive", sensChanName);

        for (SCEvent sensEvent : process.getSensitivity())
        {
            String sEventName = sensEvent.getName();
            SCConnectionInterface psi = scclassIns.getPortSocketInstanceByName(sEventName);

            if (psi instanceof SCPortInstance)
            {
                // we link the parent component with the event of the port
                SCPortInstance psInst = (SCPortInstance) psi;

                List<SCKnownType> channelList = psInst.getChannels();
                // Only the first channel bound to the port is used. A port with no channel makes
                // get(0) throw IndexOutOfBoundsException.
                SCClassInstance pClInst = channelList.get(0);

                // The bound channel is looked up among the parent transformer's children, that is,
                // beside this instance rather than inside it.
                HierarchicalTransformer pClInsTrans = getParentTransformer()
                        .getChildClassInstanceTransformerByInstance(pClInst);

                for (SCEvent pEvent : pClInst.getSCClass().getEvents())
                {
                    // The parameter named after the sensitivity entry is connected once for each
                    // event of the channel's class, in event order, each time to that event's wait
                    // channel under the channel's own hierarchy prefix.
                    instance.connectParameter(sEventName,
                            pClInsTrans.getHierarchyPrefix() + pClInst.getName() + DIV + pEvent.getName() + DIV + "wait");
                }
            }
            else
            {
                // if it is not a port it has to be a module event
                if (scclass.getEventByName(sEventName) != null)
                {
                    // The wait channel named here is the one createClassInstance adds for the
                    // module's own event, e.g. "top$ev$wait".
                    instance.connectParameter(sEventName, instPrefix + sEventName + DIV + "wait");
                }
            }

        }

        ta.addTemplateInstance(instance);
    }

    /**
     * Gives one thread its own timeout event, built from SCEventTemplate with the same
     * four-channel layout as member events. It then maps the generic "timeoutevent$..." keys to
     * this thread's names, so function templates run by this thread bind to its own timeout event.
     * With threadPrefix "top$thread0$", "timeoutevent$wait" maps to
     * "top$thread0$timeoutevent$wait".
     */
    private void createTimeoutEvent(String threadPrefix, HashMap<String, String> threadParams, TAModel ta)
    {
        String timeoutInstName = threadPrefix + "timeoutevent";

        TATemplateInstance instance = new TATemplateInstance(
                ta.getTemplates().get("SCEventTemplate"),
                timeoutInstName);

        // add needed channels:
        ta.addVariable(
                new TABroadcastChannel(timeoutInstName + DIV + "wait"));

        ta.addVariable(
                new TAChannel(timeoutInstName + DIV + "notify"));

        ta.addVariable(
                new TAChannel(timeoutInstName + DIV + "notify_imm"));

        ta.addVariable(
                new TAInteger(timeoutInstName + DIV + "notify_t"));

        instance.connectParameter("wait", timeoutInstName + DIV + "wait");
        instance.connectParameter("notify", timeoutInstName + DIV + "notify");
        instance.connectParameter("notify_imm", timeoutInstName + DIV + "notify_imm");
        instance.connectParameter("notify_t", timeoutInstName + DIV + "notify_t");

        threadParams.put("timeoutevent" + DIV + "wait", timeoutInstName + DIV + "wait");
        threadParams.put("timeoutevent" + DIV + "notify", timeoutInstName + DIV + "notify");
        threadParams.put("timeoutevent" + DIV + "notify_imm", timeoutInstName + DIV + "notify_imm");
        threadParams.put("timeoutevent" + DIV + "notify_t", timeoutInstName + DIV + "notify_t");

        ta.addTemplateInstance(instance);
    }

    /**
     * Picks a starter template by process type and by whether DONTINITIALIZE is set; a null
     * modifier set counts as initializing. Process types other than thread and method get no
     * starter. The starter's "ctrl" must name the same variable that instantiateAndBindMethod
     * creates for the process function.
     */
    private void createThreadStarter(SCProcess process, TAModel ta, String threadPrefix, String localPrefix)
    {
        TATemplate starter;
        SCFunction func = process.getFunction();
        SCPROCESSTYPE proType = process.getType();
        EnumSet<SCMODIFIER> modifier = process.getModifier();
        boolean initializes = modifier == null || !modifier.contains(SCMODIFIER.DONTINITIALIZE);

        switch (proType)
        {
            case SCTHREAD:
                if (initializes)
                    starter = ta.getTemplates().get("ThreadStarterTemplate");
                else
                    starter = ta.getTemplates().get("ThreadStarterNoInitTemplate");
                break;
            case SCMETHOD:
                if (initializes)
                    starter = ta.getTemplates().get("MethodStarterTemplate");
                else
                    starter = ta.getTemplates().get("MethodStarterNoInitTemplate");
                break;
            default:
                return;
        }
        boolean consumesTime = func.getConsumesTime();

        TATemplateInstance sInstance = new TATemplateInstance(starter,
                localPrefix + threadPrefix + "starter");

        sInstance.connectParameter("sensitive", localPrefix + threadPrefix + "sensitivechan");

        // From here on, threadPrefix holds the prefix of the function instance, not of the thread.
        // A time-consuming function lives per thread, a zero-time one per instance. For "top",
        // thread 0 and function "run" without class-name prefix, ctrl is "top$thread0$run$ctrl" or
        // "top$run$ctrl" respectively.
        threadPrefix = consumesTime ? localPrefix + threadPrefix : localPrefix;

        String classPrefix = "";
        if (Constants.USE_CLASSNAME_IN_PREFIX)
            classPrefix = scclass.getName() + DIV;

        sInstance.connectParameter("ctrl", threadPrefix + classPrefix + func.getName() + DIV + "ctrl");

        // "cln" gets the counter value before numbering. Each atomic block with no expression that
        // belongs to this process and this top-level instance (compared by identity) then takes
        // the next number. Example: with the counter at 5 and two matching blocks, cln is "5", the
        // blocks get 5 and 6, and the counter ends at 7.
        if (ta.isPorActive()) {
            sInstance.connectParameter("cln", "" + ta.getPor().getAtomicBlockCounter());
            
            for (AtomicBlock aB : ta.getPor().dra.getAtomicBlocks()) {
                if (aB.getExpression() == null && aB.getProcess() == process && aB.getTopLevelClassInstance() == scclassIns)
                        {
                    aB.setProcessNoInit(!initializes);
                    aB.setAtomicBlockNumber(ta.getPor().getAtomicBlockCounter());
                    ta.getPor().setAtomicBlockCounter(ta.getPor().getAtomicBlockCounter() + 1);
                }
            }
        }
        ta.addTemplateInstance(sInstance);
    }

    /**
     * creates a map which maps the parameters of the init templates
     */
    private HashMap<String, String> createParamMap(String prefix, String localPrefix, String threadPrefix,
            List<SCClass> parents, TAModel ta, SCSystem sc)
    {
        // Keys are the names a template uses and values are the prefixed names, e.g. with prefix
        // "top$" member "x" maps to "top$x" and event key "ev$wait" maps to "top$ev$wait". Module
        // and channel members get no entry, and the constructor's parameters are left out.
        HashMap<String, String> params = new HashMap<String, String>();

        for (SCVariable var : scclass.getMembers())
        {
            if (var.isNotSCModule() && var.isNotChannel())
                params.put(var.getName(), prefix + var.getName());
        }

        if (scclass.isPrimitiveChannel())
        {
            // Only primitive channels map "requestupdate". handleRequestUpdate creates the
            // broadcast channel with this same name.
            params.put("requestupdate", prefix + "requestupdate");
        }
        for (SCEvent event : scclass.getEvents())
        {
            String evName = event.getName();
            params.put(evName + DIV + "notify", prefix + evName + DIV + "notify");
            params.put(evName + DIV + "notify_imm", prefix + evName + DIV + "notify_imm");
            params.put(evName + DIV + "wait", prefix + evName + DIV + "wait");
            params.put(evName + DIV + "notify_t", prefix + evName + DIV + "notify_t");
        }

        for (SCFunction fun : scclass.getMemberFunctions())
        {
            if (fun.equals(scclass.getConstructor()))
                continue;

            // For functions that consume no time, the mapped name is the hierarchy prefix, the
            // instance name and localPrefix. Time-consuming functions use the threadPrefix passed
            // in, which is empty for the instance's own map.
            String functionPrefix;
            // check consumes time
            if (!fun.getConsumesTime())
            {
                // Example: for instance "top" with an empty hPrefix and localPrefix, key
                // "run$ctrl" of a zero-time function maps to "top$run$ctrl". This matches the ctrl
                // name createThreadStarter uses when the class name is not part of the prefix.
                functionPrefix = hPrefix + scclassIns.getName() + DIV + localPrefix;
            }
            else
            {
                functionPrefix = threadPrefix;
            }
            // Keys come from the function's template parameters named with an empty prefix. Null
            // entries in that list are skipped.
            for (final TAVariable var : FunctionTransformer.getNeededTmplParamsFromFunc(fun, ""))
            {
                if (var == null)
                    continue;
                params.put(var.getName(), functionPrefix + var.getName());
            }
        }
        return params;
    }

    /**
     * Does work only for primitive channels. It adds the instance's "requestupdate" broadcast
     * channel and an UpdateStarterTemplate instance wired to the ctrl of the class's update
     * function, then instantiates that function. instPrefix is the instance name plus "$", and
     * localPrefix is the hierarchy prefix.
     */
    private void handleRequestUpdate(String instPrefix, String localPrefix, TAModel ta, SCSystem sc,
            HashMap<String, String> params,
            List<SCClass> parents)
    {

        String fullPrefix = localPrefix + instPrefix;

        SCFunction fun;
        // handle request update
        if (!scclass.isPrimitiveChannel())
            return;

        ta.addVariable(
                new TABroadcastChannel(fullPrefix + "requestupdate"));

        fun = scclass.getMemberFunctionByName("update");
        if (fun == null)
        {
            // A primitive channel without an "update" function keeps its requestupdate channel but
            // gets no update starter.
            logger.error("update function of {}  not found", scclass.getName());
            return;
        }
        String updatePrefix;
        // Like the process function in createThreadStarter, a zero-time update lives under the
        // instance prefix and a time-consuming one under the full prefix. Here both resolve to
        // hierarchy prefix plus instance name plus "$".
        if (!fun.getConsumesTime())
            updatePrefix = localPrefix + scclassIns.getName() + DIV;
        else
            updatePrefix = fullPrefix;

        TATemplate update = ta.getTemplates().get("UpdateStarterTemplate");
        TATemplateInstance updateInst = update.getInstance(fullPrefix + "UpdateStarterTemplate");
        ta.addTemplateInstance(updateInst);

        updateInst.connectParameter("requestupdate", fullPrefix + "requestupdate");
        String classPrefix = "";
        if (Constants.USE_CLASSNAME_IN_PREFIX)
            classPrefix = scclass.getName() + DIV;

        updateInst.connectParameter("update" + DIV + "ctrl",
                updatePrefix + classPrefix + "update" + DIV + "ctrl");

        // Each distinct starter name gets as its number the list size when it is first seen, and
        // that name is then appended. A name seen again reuses its stored position, so the first
        // primitive channel gets 0 and the second gets 1.
        if (ta.isUpdateRequestDeterminism())
        {
            if (!ta.getUrD().contains(fullPrefix + "UpdateStarterTemplate"))
            {
                updateInst.connectParameter("requestupdatenumber", "" + ta.getUrD().getUpdateRequests().size());
                ta.getUrD().getUpdateRequests().add(fullPrefix + "UpdateStarterTemplate");
            }
            else
            {
                updateInst.connectParameter("requestupdatenumber",
                        "" + ta.getUrD().getPos(fullPrefix + "UpdateStarterTemplate"));
            }
        }

        HashMap<String, String> updateParams = (HashMap<String, String>) params
                .clone();

        // update is not run by a process thread, so the thread-specific keys point at dummy names
        // of matching kinds: a broadcast channel for sensitive and wait, plain channels for the
        // notify keys, and an integer for notify_t.
        updateParams.put("sensitive", "dummybchannel");
        updateParams.put("timeoutevent" + DIV + "wait", "dummybchannel");
        updateParams.put("timeoutevent" + DIV + "notify", "dummychannel");
        updateParams.put("timeoutevent" + DIV + "notify_imm", "dummychannel");
        updateParams.put("timeoutevent" + DIV + "notify_t", "dummyinteger");

        // The process argument is null, so when partial-order reduction numbers update's wait
        // calls, only blocks whose process is null match.
        instantiateAndBindMethod(fun, updatePrefix, localPrefix, updateParams,
                null, parents,
                sc, ta, false, -1, null);

    }

    /**
     * Instantiates the template of fun if not already instantiated in ta and
     * binds its parameters.
     */

    private void instantiateAndBindMethod(SCFunction fun,
            String threadPrefix, String localPrefix,
            HashMap<String, String> params,
            Map<String, String> threadParams, List<SCClass> parents, SCSystem sc,
            TAModel ta, boolean noopt, int multiSocketIndex,
            SCProcess modProcess)
    {
        // A function without a template produces nothing here, and params is left unchanged.
        TATemplate funTemp = FunctionTransformer.getTemplate(fun);
        if (funTemp == null)
        {
            return;
        }

        String classPrefix = "";
        if (Constants.USE_CLASSNAME_IN_PREFIX)
            classPrefix = scclass.getName() + DIV;

        String fullPrefix;
        // Zero-time functions get one shared instance per class instance, keyed by localPrefix
        // plus instance name. Time-consuming functions, or any function when noopt is set, use
        // threadPrefix, so each calling thread or call path gets its own copy. For "top" in thread
        // 0, that gives "top$" versus "top$thread0$".
        if (!fun.getConsumesTime() && !noopt)
        {
            fullPrefix = localPrefix + scclassIns.getName() + DIV;
        }
        else
        {
            fullPrefix = threadPrefix;
        }

        // The instance name in the system declaration tells whether this copy exists already. If
        // it does, only the parameter names are added to params, so the caller binds to the shared
        // instance.
        if (!ta.getSystemDeclaration().containsKey(fullPrefix + classPrefix + funTemp.getName()))
        {
            // create all needed templateparams and instantiate the Template
            for (final TAVariable funVar : FunctionTransformer.getNeededTmplParamsFromFunc(fun, ""))
            {
                if (multiSocketIndex >= 0)
                {
                    logger.warn("multisocket not yet implemented");
                }
                else
                {
                    // Each template parameter gets a global variable under the instance's prefix.
                    // params is updated in place so the caller, and later steps such as the PEQ
                    // wiring below, can read these names.
                    ta.addVariable(
                            funVar.createCopy(fullPrefix + classPrefix));
                    params.put(funVar.getName(),
                            fullPrefix + classPrefix + funVar.getName());
                }
            }

            TATemplateInstance inst = null;

            if (multiSocketIndex >= 0)
            {
                inst = funTemp.getInstance(fullPrefix + classPrefix + scclassIns.getName() + DIV + funTemp.getName());
            }
            else
            {
                inst = funTemp.getInstance(fullPrefix + classPrefix + funTemp.getName());
            }

            inst.setParamConnections(params);

            // "cln" gets the current counter value. Each atomic block for one of fun's wait calls,
            // matching this instance and modProcess by identity, is numbered counter plus the
            // offset recorded for that call. The counter then advances by the number of such
            // blocks. Example: counter 10 and two blocks with offsets 0 and 1 give numbers 10 and
            // 11 and a counter of 12.
            if (ta.isPorActive()) {
                inst.connectOwnParameter("cln", "" + ta.getPor().getAtomicBlockCounter());

                int offset = 0;
                for (FunctionCallExpression fc : fun.getFunctionCalls()) {
                    if (fc.getFunction().getName().equals("wait"))
                    {
                        for (AtomicBlock aB : ta.getPor().dra.getAtomicBlocks()) {
                            if (fc != null && fc == aB.getExpression() && scclassIns == aB.getWaitLevelClassInstance() && modProcess == aB.getProcess()) {
                                for (Pair<Integer, Expression> p : ta.getPor().getWaitOffsetList()) {
                                    if (p.getSecond() == fc) {
                                        aB.setAtomicBlockNumber(ta.getPor().getAtomicBlockCounter() + p.getFirst());
                                    }
                                }
                                offset++;
                            }
                        }
                    }
                }

                ta.getPor().setAtomicBlockCounter(ta.getPor().getAtomicBlockCounter() + offset);

            }

            // put the new TemplateInstance in the SystemDeclaration
            ta.addTemplateInstance(inst);

            // Second pass over the calls, this time to instantiate callees. wait calls are skipped
            // because their effect is covered by the thread's sensitivity and timeout-event
            // parameters.
            for (final FunctionCallExpression fc : fun.getFunctionCalls())
            {
                boolean functionCallFound = false;
                if (fc.getFunction().getName().equals("wait"))
                {
                    continue;
                }
                LinkedList<Expression> access = new LinkedList<Expression>();
                Expression currentParentExpr = fc.getParent();
                // Collects the objects the call is made on, walking outward through access
                // expressions. For "p.write(x)", access holds the expression for p first.
                while (currentParentExpr instanceof AccessExpression)
                {
                    AccessExpression acExpr = (AccessExpression) currentParentExpr;
                    access.add(acExpr.getLeft());
                    currentParentExpr = currentParentExpr.getParent();
                }

                // Global functions are checked first, so a global function hides a member function
                // of the same name.
                if (sc.getGlobalFunction(fc.getFunction().getName()) != null)
                {
                    functionCallFound = true;
                    SCFunction f = sc.getGlobalFunction(fc.getFunction().getName());
                    instantiateAndBindMethod(f, fullPrefix, localPrefix,
                            params, threadParams,
                            parents, sc, ta, noopt, -1, modProcess);
                }
                else if (access.isEmpty())
                {
                    SCFunction f = scclass.getMemberFunctionByName(fc.getFunction().getName());
                    if (f != null)
                    {
                        functionCallFound = true;
                        instantiateAndBindMethod(f, fullPrefix,
                                localPrefix, params, threadParams,
                                parents, sc, ta, noopt, -1, modProcess);
                    }
                    continue;
                }
                else
                {
                    // get the Name of the function
                    String funName = fc.getFunction().getName();

                    // get the name of the entity on which the function id
                    // called
                    Expression callThis = access.removeFirst();
                    // The printed receiver, e.g. "sub" or a port name, serves both as the key
                    // prefix for merging the callee's map and as the name used to look up a port
                    // or socket.
                    String funPrefix = callThis.toStringNoSem();

                    // if the prefix is a SCClassInstance
                    // we have to look for the function in the SCClass of the
                    // SCClassInstance
                    if (callThis instanceof SCVariableExpression
                            && ((SCVariableExpression) callThis)
                                    .getVar() instanceof SCClassInstance)
                    {
                        // Calls on a member instance recurse into that instance's transformer. The
                        // callee's instance name is added to the thread prefix, and its map comes
                        // back under "sub$". A callee key "f$ctrl" thus becomes "sub$f$ctrl" in
                        // this map.
                        SCClassInstance innerClassInst = (SCClassInstance) ((SCVariableExpression) callThis)
                                .getVar();
                        SCClass innerClass = innerClassInst.getSCClass();
                        ClassInstanceTransformer innerClassInstTrans = getChildClassInstanceTransformerByInstance(
                                innerClassInst);

                        // if we found the function, we call the
                        // instantiateAndBindMethodMethod for the module
                        // instance
                        // we also update the params Map with the new parameter
                        // map
                        SCFunction f = innerClass
                                .getMemberFunctionByName(fc.getFunction().getName());
                        if (f != null)
                        {
                            // The callee's map uses the callee's own hierarchy prefix for its
                            // members, an empty localPrefix, and fullPrefix + funPrefix + DIV
                            // for time-consuming functions.
                            HashMap<String, String> newParams = innerClassInstTrans.createParamMap(
                                    innerClassInstTrans.getHierarchyPrefix() + innerClassInst.getName() + DIV,
                                    "",
                                    fullPrefix + funPrefix + DIV, parents,
                                    ta, sc);

                            // It will be created in the function and be
                            // transferred
                            copyTimeoutAndSensitivity(newParams, params);

                            innerClassInstTrans.instantiateAndBindMethod(fc.getFunction(),
                                    fullPrefix + innerClassInst.getName() + DIV,
                                    innerClassInstTrans.getHierarchyPrefix(), newParams, threadParams,
                                    parents, sc, ta, noopt, -1, modProcess);

                            concatHashMapsPref(params,
                                    newParams,
                                    funPrefix + DIV);

                            functionCallFound = true;
                        }

                    }
                    // This check is separate from the member-instance branch above, so a receiver
                    // is also looked up as a port or socket of this instance.
                    if (scclassIns.getPortSocketInstanceByName(funPrefix) != null)
                    {
                        String portName = funPrefix;
                        String portPrefix = funPrefix + DIV;
                        SCConnectionInterface psi = scclassIns.getPortSocketInstanceByName(portName);
                        if (psi instanceof SCPortInstance)
                        {
                            SCPortInstance pi = (SCPortInstance) psi;
                            List<SCClassInstance> listClassInst = pi.getModuleInstances();
                            List<SCKnownType> listChannels = pi.getChannels();
                            SCClassInstance pClassInst = null;
                            SCPort port = pi.getPortSocket();
                            SCPORTSCSOCKETTYPE conType = port.getConType();
                            // A plain port must be bound to exactly one module instance. Zero or
                            // several log an error and end this whole method, leaving the
                            // remaining calls and the PEQ wiring of fun unprocessed.
                            if (conType == SCPORTSCSOCKETTYPE.SC_PORT)
                            {
                                if (listClassInst.size() < 1)
                                {
                                    logger.error("instantiateAndBind: could not find class connected to port {}",
                                            portName);
                                    return;
                                }
                                else if (listClassInst.size() > 1)
                                {
                                    logger.error("instantiateAndBind: multisocket not yet implemented");
                                    return;
                                }
                                else
                                {
                                    pClassInst = listClassInst.get(0);
                                }
                            }
                            // For fifo and signal port types, the first bound channel is the
                            // target, and no bound channel at all ends the method with an error.
                            if (SCPORTSCSOCKETTYPE.SC_FIFO.contains(conType))
                            {
                                if (listChannels.size() < 1)
                                {
                                    logger.error("instantiateAndBind: could not find class connected to fifo port {}",
                                            portName);
                                    return;
                                }
                                else
                                {
                                    pClassInst = listChannels.get(0);
                                }
                            }
                            if (SCPORTSCSOCKETTYPE.SC_SIGNAL.contains(conType))
                            {
                                if (listChannels.size() < 1)
                                {
                                    logger.error("instantiateAndBind: could not find class connected to signal port {}",
                                            portName);
                                    return;
                                }
                                else
                                {
                                    pClassInst = listChannels.get(0);
                                }
                            }
                            if (pClassInst == null)
                            {
                                logger.error("instantiateAndBind: could not find class connected to port {}", portName);
                                return;
                            }

                            // The target instance is looked up among the parent transformer's
                            // children, beside this instance.
                            ClassInstanceTransformer pClassInsTransf = getParentTransformer()
                                    .getChildClassInstanceTransformerByInstance(pClassInst);
                            if (pClassInsTransf == null)
                            {
                                logger.error("instantiateAndBind could not find ClassInstanceTransformer for instance {}",
                                        pClassInst);
                                return;
                            }
                            HashMap<String, String> newParams = pClassInsTransf.createParamMap(
                                    pClassInsTransf.getHierarchyPrefix() + pClassInst.getName() + DIV, "",
                                    fullPrefix + portPrefix, parents, ta, sc);

                            copyTimeoutAndSensitivity(newParams, params);
                            // Every member function of the target class whose name equals the call
                            // is instantiated under the port prefix. The map is merged under
                            // "port$" whether or not one was found.
                            for (SCFunction portFun : pClassInst.getSCClass()
                                    .getMemberFunctions())
                            {
                                if (portFun.getName().equals(funName))
                                {
                                    functionCallFound = true;
                                    pClassInsTransf.instantiateAndBindMethod(
                                            portFun, fullPrefix + portPrefix,
                                            pClassInsTransf.getHierarchyPrefix(), newParams, threadParams, parents, sc,
                                            ta, noopt, -1, modProcess);
                                }
                            }
                            concatHashMapsPref(params, newParams, portPrefix);
                        }
                        else if (psi instanceof SCSocketInstance)
                        {
                            SCSocketInstance si = (SCSocketInstance) psi;
                            // Each connected socket's owner gets the called function instantiated
                            // under the owner's name. Every map is merged under the same socket
                            // prefix, so for equal keys the last connected socket wins.
                            for (SCSocketInstance connectedSocket : si
                                    .getPortSocketInstances())
                            {
                                SCClassInstance sClassInst = connectedSocket
                                        .getOwner();
                                ClassInstanceTransformer sClassInsTransf = getParentTransformer()
                                        .getChildClassInstanceTransformerByInstance(sClassInst);

                                if (sClassInsTransf == null)
                                {
                                    logger.error("instantiateAndBind could not find ClassInstanceTransformer for instance {}",
                                            sClassInst);
                                    return;
                                }
                                HashMap<String, String> newParams = sClassInsTransf.createParamMap(
                                        sClassInsTransf.getHierarchyPrefix() + sClassInst.getName() + DIV, "",
                                        fullPrefix + portPrefix,
                                        parents, ta, sc);

                                copyTimeoutAndSensitivity(newParams, params);
                                sClassInsTransf.instantiateAndBindMethod(fc.getFunction(), fullPrefix + sClassInst.getName() + DIV,
                                        sClassInsTransf.getHierarchyPrefix(), newParams, threadParams, parents, sc, ta,
                                        noopt,
                                        -1, modProcess);
                                concatHashMapsPref(params, newParams, portPrefix);
                            }
                            // A socket counts as resolved even when no socket is connected to it.
                            functionCallFound = true;
                        }
                        else
                        {
                            logger.error("expected port or socket but got {}", psi);
                        }

                    }
                }
                // An unresolved call is only logged; the loop goes on with the next call.
                if (!functionCallFound)
                {
                    logger.error("function call {} for method {} in module instance {} not found.", fc, fun.getName(),
                            scclassIns.getName());
                }
            }

            // if there is any notification of an event that is
            // connected to a peq, the parameter of the callback
            // function have to be linked to the peq params
            for (EventNotificationExpression evntNotify : fun.getEventNotifications())
            {
                // Only notifications of a PEQ variable matter here. The callback is instantiated
                // with the same prefixes and map as this function, so its ctrl name lands in
                // params as "<callback>$ctrl". That entry is read right after, so the
                // instantiation has to come first.
                Expression event = evntNotify.getEvent();
                if (!(event instanceof SCVariableExpression)
                        || !(((SCVariableExpression) event).getVar() instanceof SCPeq))
                {
                    continue;
                }
                SCPeq peq = (SCPeq) ((SCVariableExpression) event).getVar();

                // The PEQ transformer is obtained by this function's prefix together with the PEQ.
                PeqTransformer peqTrans = PeqTransformer.getInstance(fullPrefix, peq);

                instantiateAndBindMethod(peq.getCallback(),
                        fullPrefix, localPrefix,
                        params, threadParams, parents, sc, ta, noopt,
                        multiSocketIndex, modProcess);

                peqTrans.connectCallback(params.get(peq.getCallback().getName() + DIV + "ctrl"));

                peqTrans.addParameterConnections(params);

            }
        }
        else // already instantiated
        {
            // Just add any necessary params:
            for (final TAVariable funVar : FunctionTransformer.getNeededTmplParamsFromFunc(fun, ""))
            {
                // A copy already exists, so no variables or instances are created. params only
                // gets the same prefixed names the first instantiation produced.
                params.put(funVar.getName(),
                        fullPrefix + classPrefix + funVar.getName());
            }
        }
    }

    /**
     * Copies the caller thread's five per-thread entries into a callee's map. A key missing from
     * source puts null into target, since HashMap.get returns null and HashMap accepts null
     * values.
     */
    public void copyTimeoutAndSensitivity(HashMap<String, String> target, HashMap<String, String> source)
    {
        target.put("sensitive",
                source.get("sensitive"));
        target.put("timeoutevent" + DIV + "wait",
                source.get("timeoutevent" + DIV + "wait"));
        target.put("timeoutevent" + DIV + "notify",
                source.get("timeoutevent" + DIV + "notify"));
        target.put("timeoutevent" + DIV + "notify_imm",
                source.get("timeoutevent" + DIV + "notify_imm"));
        target.put("timeoutevent" + DIV + "notify_t",
                source.get("timeoutevent" + DIV + "notify_t"));

    }

    /**
     * Copies every entry of source into target with its key prefixed, overwriting keys already
     * present. With prefix "sub$", key "f$ctrl" becomes "sub$f$ctrl".
     */
    private void concatHashMapsPref(HashMap<String, String> target,
            HashMap<String, String> source, String prefix)
    {
        for (String key : source.keySet())
        {
            target.put(prefix + key, source.get(key));
        }
    }
}
