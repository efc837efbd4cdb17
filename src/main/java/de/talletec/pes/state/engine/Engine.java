package de.talletec.pes.state.engine;

import de.talletec.pes.sc2uppaal.tamodel.PartialOrderReduction;
import de.talletec.pes.sc2uppaal.tamodel.UpdateRequestDeterminism;
import de.talletec.pes.state.model.Constants;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.optimization.OptimizationEngine;
import de.talletec.pes.state.util.CommandLineParser;
import de.talletec.pes.state.util.IOUtil;
import de.talletec.pes.syscir.sc_model.SCSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Command-line entry point of the SystemC to timed automata transformation.
 * Reads the AST, runs the transformers and the optimizations and writes the
 * resulting UPPAAL model.
 */
public class Engine {

    /**
     * The memory model of the SystemC-model path is always on.
     */
    public static boolean ALWAYS_USE_MEM_MODEL = false;

    /**
     * The allocators of the memory model defragment the memory when it runs full.
     */
    public static boolean USE_DEFRAGMENTATION = false;

    /**
     * The optimization passes run OmtOptimizer, which turns the time-free functions of the
     * SystemC-model path into UPPAAL functions; it needs ALWAYS_USE_MEM_MODEL.
     */
    public static boolean USE_OMT_OPTIMIZER = false;

    /**
     * The number of objects in the memory of a type of the memory model, by type name; a type not
     * listed gets DEFAULT_MEM_SIZE. A type of size 0 has no memory and no allocation functions.
     */
    public static final Map<String, Integer> MEM_SIZES = new HashMap<String, Integer>();

    /**
     * The number of objects in the memory of a type not listed in MEM_SIZES.
     */
    public static int DEFAULT_MEM_SIZE = 4;

    /**
     * The data structure containing the information for translation
     */
    private SCModel scModel;

    /**
     * the resulting TA-Model
     */
    private TAModel ta = new TAModel();

    /**
     * The environment shared between the transformers.
     */
    private Map<String, Object> environment;

    /**
     * A failure to initialize the transformer factory is only printed; the engine is still
     * constructed.
     */
    public Engine() {
        scModel = new SCModel();
        environment = new HashMap<String, Object>();
        try{
            TransformerFactory.initialize();
        }catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * Creates the job to create an UPPAAL-Model.
     * 
     * @param astFile
     *            the AST xml-file to transform.
     * @param uppaalFile
     *            the output file.
     * @param tbFile
     *            the testbench file.
     * @param peqFile
     *            the file containing the PEQ sizes.
     * @param intFile
     *            unused.
     * @return true if the transformation succeeded.
     */
    private boolean transform(String astFile, String uppaalFile, String tbFile,
            String peqFile, String intFile) {
    	// read in all necessary files
    	long timer1 = System.currentTimeMillis();
    	// The PEQ sizes go onto the TA model before the AST is parsed or transformed. A null or
    	// unreadable PEQ file gives an empty map.
    	HashMap<String, Integer> peqSizes = this.readPeqSizeFile(peqFile);
    	ta.setPeqSizeMap(peqSizes);
    	long timer2 = System.currentTimeMillis();
    	this.scModel.readTB(tbFile);
    	
    	// parse XML
        Document ast;
        try {
            ast = this.readXML(astFile);
        } catch (SAXException e) {
        	System.out.println("Error parsing input file. No regular XML.");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
        	System.out.println("Can not open input file " + astFile
                    + ". Check access rights.");
            e.printStackTrace();
            return false;
        } catch (ParserConfigurationException e) {
        	System.out.println("Can not create or configure DOM-Parser.");
            e.printStackTrace();
            return false;
        }
        
        // create standard definitions in TA-Model
        Constants.createPredefined(ta);
        
        // Because timer3 is taken after createPredefined, the printed "XML Parse time" also covers
        // creating the predefined definitions.
        long timer3 = System.currentTimeMillis();

        
        // do the main transformation
        this.parseTree(ast);
        
        long timer4 = System.currentTimeMillis();

        // crosslink modules and used classes and insert into the model         
        this.scModel.completeModules(ta);      
        this.scModel.create(ta);

        // now we know how many threads we need
        int noOfThreads = this.scModel.countThreads();
        // The scheduler is built only after the modules have been completed and created, because
        // it is sized by the thread count taken from that model.
        Constants.createScheduler(ta, noOfThreads);   
        
        long timer5 = System.currentTimeMillis();
        
        // do some optimizations
        this.optimize();
        
        // timer6 closes the optimization phase. Labelling, writing and the '#' replacement below
        // are not timed.
        long timer6 = System.currentTimeMillis();
        
        // label all locations for better readability by humans
        this.ta.labelLocations();
        
        // write the XML-File to disk
        if (!this.writeOut(uppaalFile)) {
            return false;
        }
        
        // replace all # characters by $
        if (!this.readReplace(uppaalFile, "#", "\\$")) {
            return false;
        }
        
        // some diagnositcs
        System.out.println("PEQ-File parsing time: " + new Long(timer2-timer1));
        System.out.println("XML Parse time: " + new Long(timer3-timer2).toString());
        System.out.println("Transformation time: " + new Long(timer4-timer3).toString());
        System.out.println("Inst./Bind time: " + new Long(timer5-timer4).toString());
        System.out.println("Optimization time: " + new Long(timer6-timer5).toString());
        
        // Failures inside writeOut and readReplace are printed there and returned false above.
        return true;
    }

    /**
     * Start of the SystemC-model path: transforms a design given as an SCSystem, as a SystemC
     * front-end builds it, into the UPPAAL model file. The predefined parts come first, then the
     * templates and instances of the design, the scheduler, the optimizations, and the file. The
     * static flags (ALWAYS_USE_MEM_MODEL, USE_OMT_OPTIMIZER, ...) apply as they are set.
     * 
     * @param sc the design.
     * @param uppaalFile the output file.
     * @param por with partial-order reduction: the starters and function instances get the
     *            numbers of their atomic blocks ("cln").
     * @param urd with update-request determinism: every update starter gets its fixed request
     *            number ("requestupdatenumber").
     * @return true if the transformation succeeded.
     */
    public boolean transform(SCSystem sc, String uppaalFile, boolean por, boolean urd) {
        if (por) {
            ta.setPor(new PartialOrderReduction(sc));
        }
        if (urd) {
            ta.setUrD(new UpdateRequestDeterminism());
        }
        Constants.createPredefined(ta);
        int noOfThreads = new de.talletec.pes.sc2uppaal.engine.Transformer().transform(sc, ta);
        Constants.createScheduler(ta, noOfThreads);
        this.optimize();
        this.ta.labelLocations();
        return this.writeOut(uppaalFile) && this.readReplace(uppaalFile, "#", "\\$");
    }

    /**
     * Each line has the form "name size", split on single spaces, and extra fields are ignored.
     * For example, "peq1 8" maps peq1 to 8, while "peq1  8" (two spaces) gives an empty second
     * field and the line is skipped. Lines starting with // or # are skipped.
     */
    private HashMap<String, Integer> readPeqSizeFile(String filename){
    	HashMap<String, Integer> peqSizes = new HashMap<String, Integer>();     
		if (filename == null) return peqSizes;
    	try (BufferedReader input = new BufferedReader(new FileReader(filename))) {
			String line = null;
			String[] splitted = null;
			while (( line = input.readLine()) != null){
				if (!(line.startsWith("//") || line.startsWith("#"))) {
					// An empty line splits into one empty field and is reported as incorrect
					// format.
					splitted = line.split(" ");
					if (splitted.length >= 2){
						try{
							peqSizes.put(splitted[0], Integer.parseInt(splitted[1]));
						}catch(NumberFormatException nfe){
							System.out.println("Unable to parse line \""+ line+"\" from PEQ-File. Ignoring the line.");
						}
					}else{
						System.out.println("Incorrect format for line \""+ line+"\" from PEQ-File. Ignoring the line.");
					}
				}
			}
		} catch (FileNotFoundException e) {
			System.out.println("PEQ-File not found at " + filename + ". Ignoring the PEQ-File.");
			peqSizes.clear();
		} catch (IOException e) {
			System.out.println("Unable to read from PEQ-File " + filename + ". Check access rights. Ignoring the PEQ-File.");
			// Entries read before the I/O error are dropped, so the map holds either the whole
			// file or nothing.
			peqSizes.clear();
		} 
		return peqSizes;
    }
    
    /**
     * Method to read in the XML-file into a Java-Dom structure.
     * 
     * @param fileName
     *            name of the xml-file.
     * @return Document object containing the AST.
     * @throws SAXException
     *             if a parse error occurs.
     * @throws IOException
     *             if either the file can not be found or access is denied.
     * @throws ParserConfigurationException
     *             if the DOM-Parser can not be initialized.
     */
    public static Document readXML(String fileName) throws SAXException,
            IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(IOUtil.getInputStream(fileName));
    }

    /**
     * Method to parse the top-level block of the XML.
     * 
     * @param doc
     *            the top-level document.
     */
    public void parseTree(Document doc) {
        // Only the document's first child is handed to a transformer, which receives the shared
        // environment, TA model and SC model.
        Node top = doc.getFirstChild();
        TransformerFactory.getTransformer(top).transformNode(top, this.environment, this.ta, this.scModel);
    }
    
    /**
     * Calls the Optimization engine to do some optimization
     *
     */
    public void optimize(){
    	OptimizationEngine.run(this.ta);
    }
    
    /**
     * Method to write the resulting timed automaton into the specified file.
     * 
     * @param fileName
     *            the output filename.
     * @return false if the file could not be written (the error is printed).
     */
    public boolean writeOut(String fileName) {
        OutputStreamWriter output;
        try {
            // The file is written in the platform default encoding, which is the same encoding
            // readReplace uses to read it back.
            output = new OutputStreamWriter(new FileOutputStream(new File(
                    fileName)));
            if (this.ta != null) {
                this.ta.print(output);
            }
            output.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Rewrites the whole file in memory. toReplace is a regular expression and replacedWith is a
     * replacement string, so a literal '$' has to be passed escaped as "\\$". Every output line
     * ends with "\n", including the last one.
     *
     * @return false if the file could not be read or rewritten (the error is printed).
     */
    public boolean readReplace(String filename, String toReplace, String replacedWith) {

		StringBuffer sb = new StringBuffer();
		String line;

		BufferedReader br;

		try {
		    
		    FileInputStream fis = new FileInputStream(filename);

		    //Construct BufferedReader from InputStreamReader
		    br = new BufferedReader(new InputStreamReader(fis));

		    while ((line = br.readLine()) != null) {
		        
                line = line.replaceAll(toReplace, replacedWith);
		        sb.append(line+"\n");
		    }
		    
		    br.close();
		    
		    BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		    out.write(sb.toString());
		    out.close();
		}
		catch (IOException e) {        
		    System.err.println("*** exception ***" + e);
		    return false;
		}
		return true;
	}

    /**
     * The method called when starting the transformation from the command line.
     * 
     * @param args
     *            command-line arguments.
     */
    public static void main(String[] args) {
        Map<String,String> argMap = CommandLineParser.parseArgs(args);
        // The help options h and H are checked before everything else, so they win over any other
        // arguments given.
        if (argMap.size() == 0) {
            System.out
                    .println("Insufficent number of parameters. Use -h for help.");
        }else
        if (argMap.containsKey("h") || argMap.containsKey("H")) {
            System.out.println("SystemC to Timed Automata Transformation Engine ver. 1.0");
            System.out.println("");
            System.out.println("Mandatory Arguments:");
            System.out.println("-i [INPUTFILE] - absolute path to the AST xml-File which should be transformed");
            System.out.println();
            System.out.println("Optional Arguments:");
            System.out.println("-o [OUTPUTFILE] - absolute path where the resulting UPPAAL-file should be created. "
                    + "(default: inputfilename + .uppaal.xml)");
            System.out.println("-tb [TESTBENCHFILE] - absolute path to the testbench-file");
            System.out.println("-maxpeq [INT] - number of entries per PEQ. (default: 4)");
            System.out.println("-p [PEQFILE] - absolute path to a file containing the sizes for all PEQs. (default: inputfilename + .peq)");
            System.out.println("-mem - the SystemC-model path always uses the memory model. (default: off)");
            System.out.println("-omt - the SystemC-model path turns time-free functions into UPPAAL functions. Needs -mem. (default: off)");
            System.out.println("-defrag - the memory model defragments the memory when it runs full. (default: off)");
        } else {
            Engine.setFlags(argMap);
            String inputFile = null, outputFile = null, testBenchFile = null, peqFile = null;
            String interfaceFile = null;
            if (argMap.containsKey("i")) {
                inputFile = argMap.get("i");
                
                if (argMap.containsKey("o")) {
                    outputFile = argMap.get("o");
                } else {
                    outputFile = Engine.createFileName(inputFile, ".uppaal.xml");
                    System.out
                            .println("No output file specified. Generating output file name from input file name.");
                    System.out.println("Outputfile is " + outputFile +".");
                }
                
                if (argMap.containsKey("tb")) {
                    testBenchFile = argMap.get("tb");
                }
                
                // GLOBAL_PEQ_SIZE is static: every run starts from the default (-maxpeq and the
                // PEQ file's global key change it)
                Constants.GLOBAL_PEQ_SIZE = 4;
                if (argMap.containsKey("maxpeq")) {
                    int maxpeq = 0;
                    try{
                        maxpeq = Integer.parseInt(argMap.get("maxpeq"));
                    }catch(NumberFormatException nfe){
                        System.out.println("Submitted maxpeq-argument is no integer value.");
                        return;
                    }
                    // Any int is stored, including 0 or negative values. A value that does not
                    // parse ends the program before any transformation.
                    Constants.GLOBAL_PEQ_SIZE = maxpeq;
                }
                
                if (argMap.containsKey("p")) {
                    peqFile = argMap.get("p");
                } else {
                    peqFile = Engine.createFileName(inputFile, ".peq");
                }
                
                // The engine is created only after the static GLOBAL_PEQ_SIZE has been set from
                // -maxpeq.
                Engine engine = new Engine();
                if (!engine.transform(inputFile, outputFile, testBenchFile, peqFile,
                        interfaceFile)){
                    System.out.println("An error occured during transformation.");
                }
            } else {
                System.out.println("No input file specified. Use -h for help.");
            }
        }
    }
    
    /**
     * Switches on the static flags of the options given: -mem (ALWAYS_USE_MEM_MODEL), -defrag
     * (USE_DEFRAGMENTATION) and -omt (USE_OMT_OPTIMIZER). The start of the SystemC-model path,
     * transform(SCSystem, ...), honors the flags.
     * 
     * @param argMap The options, e.g. from CommandLineParser.parseArgs.
     */
    public static void setFlags(Map<String, String> argMap) {
        if (argMap.containsKey("mem")) {
            ALWAYS_USE_MEM_MODEL = true;
        }
        if (argMap.containsKey("defrag")) {
            USE_DEFRAGMENTATION = true;
        }
        if (argMap.containsKey("omt")) {
            USE_OMT_OPTIMIZER = true;
        }
    }

    /** Static helper method to create an optional filename when one
     * hasn't been specified.
     * @param input The input file name.
     * @param extension The extension the file should get.
     * @return The name of the file created.
     */
    public static String createFileName(String input, String extension) {
        // The match is case-sensitive and covers the whole name. "a.xml" becomes "a.uppaal.xml",
        // "a.ast" becomes "a.ast.uppaal.xml", and "a.XML" becomes "a.XML.uppaal.xml".
        if (input.matches(".*\\.xml")) {
            input = input.substring(0, input.lastIndexOf("."));
        }
        return input + extension;
    }
}
