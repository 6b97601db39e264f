package lib;

import android.util.Log;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebServiceKSoap2 implements Runnable  {
    /**
     * Milliseconds to pause after the call before reading the response. 0 or less skips the pause.
     * The value is shared by all instances.
     */
    public static Integer SLEEPDATA = 100;//Sleep Time after response
    private Boolean NewThread;
    private String URL;
    private String NAMESPACE;
    private String Action;
    private String ErrorInfo;
    private SoapObject request;
    private Object objResponse;
    private Document doc=null;

    /**
     * WebService GETObjectFull
     * @param url
     */
    public WebServiceKSoap2(String url) {
        URL = url;
        NAMESPACE = "http://tempuri.org/";
        NewThread = true;
        ErrorInfo = "!";
    }

    /**
     * WebService GETObjectFull
     * @param url
     * @param SameThread Set true to creat a NEW Thread
     */
    public WebServiceKSoap2(String url,Boolean SameThread) {
        URL = url;
        NAMESPACE = "http://tempuri.org/";
        // True here starts a new thread for each call, despite the parameter name.
        NewThread = SameThread;
        ErrorInfo = "!";
    }

    /**
     * WebService GETObjectFull
     * @param url
     * @param namespace
     * @param SameThread Set true to creat a NEW Thread
     */
    public WebServiceKSoap2(String url, String namespace,Boolean SameThread) {
        URL = url;
        NAMESPACE = namespace;
        NewThread = SameThread;
        ErrorInfo = "!";
    }
    
    /**
     * Get erro
     * @return error
     */
    public String getError() {
        return ErrorInfo;
    }

    /**
     * Get SoapObject
     * @return SoapObject
     */
    public SoapObject getResponseObject() {
        if (objResponse instanceof SoapObject) return (SoapObject) objResponse;
        else return null;
    }

    /**
     * Get SoapPrimitive to String
     * <br>SoapObject to String will return <b>ANYTYPE{}</b> This not work
     * @return SoapObject Response to String, Ex.: Contains MyWebService messages,exception,error,etc
     */
    public String getResponseString() {
        String str=null;
    	// A SoapObject response yields null here. Use getResponseObject for those.
    	if (objResponse==null) return null;

        if (objResponse instanceof String)
            str = (String) objResponse;
        else if (objResponse instanceof SoapPrimitive)
        	str=((SoapPrimitive) objResponse).toString();
        
        return str;
    }

    /**
     * Get SoapPrimitive to String but retorn only DescricaoErro from: "<b>DESCRICAOERRO</b>"
     * <br>SoapObject to String will return <b>ANYTYPE{}</b> This not work
     * @return SoapObject Response to String, Ex.: Contains MyWebService messages,exception,error,etc
     */
    public String getResponseErroString() {
        String ret=null;
        if (objResponse==null) return null;

        if (objResponse instanceof String)
            ret = (String) objResponse;
        else if (objResponse instanceof SoapPrimitive)
            ret=((SoapPrimitive) objResponse).toString();
        else
            return  null;

        int e1 = ret.indexOf("<descricaoErro>");
        int e2 = ret.lastIndexOf("</descricaoErro>");
        // If either tag is missing, the whole string is returned.
        // "<r><descricaoErro>X</descricaoErro></r>" gives "X".
        if (e1>=0 && e2 >0) ret = ret.substring(e1+"<descricaoErro>".length(), e2);

        return ret;
    }

    /**
     * Get Response XML Document
     * @return  Document XML Reponse
     *
     * @throws Exception
     */
    public Document getResponseXML() throws Exception {
        // The parsed document is cached until the next Invoque. With no response it stays null,
        // and getResponseXMLvalue then throws NullPointerException.
        if (doc==null){//Load XML from Reponse
            if (objResponse!=null) doc = xmlUtil.XMLFromString(this.getResponseString(), xmlUtil.TrataString);
        }
        return doc;
    }

    /**
     * Get the value inside an XML node.<br>Always Return First node.value
     * <br>doc.getElementsByTagName(tagName).item(0).getTextContent();
     * @return value Dentro da tag
     * @throws Exception
     */
    public String getResponseXMLvalue(String tagName) throws Exception {
        String ret=null;
        NodeList nList=getResponseXML().getElementsByTagName(tagName);
        if (nList!=null && nList.getLength()>0) ret = nList.item(0).getTextContent();
        return ret;
    }

    /**
     * Indicates whether the XML has a node and value, useful for verifications return Response SOAP<br>
     * Example: node "flag" with value "0".<br>
     * <response><b><flag>0</flag></b>...</response>
     * <br>X = doc.getElementsByTagName(tagName).item(0).getTextContent();
     * @param tagName Name do node
     * @param value Valor dentro do node
     * @return Return True if match X.equals(Value)
     */public boolean getXMLvalueEquals(String tagName,String value) throws Exception {
         String nodeValue=getResponseXMLvalue(tagName);
         // A missing node compares as false.
         return nodeValue!=null && nodeValue.equals(value); //X = doc.getElementsByTagName(tagName).item(0).getTextContent();
     }

    /**
     * This will invoke the method of the webservice. If the response is null, it can be timed out.
     * @param methodName Name Method
     * @param prop Propriedades a serem passadas ao WebMethod
     * @return true se tudo ok, check ErrorInfo para os erros
     */
    public Boolean Invoque(String methodName,Dictionary<String,Object> prop) {
        try{
    		// State is reset before each call so results from an earlier call never leak. "?"
    		// marks that run has not recorded an error yet.
    		ErrorInfo="?";
    		objResponse=null;
            doc=null;

            Action = NAMESPACE + methodName;
            request = new SoapObject(NAMESPACE, methodName);

            // The size check guarantees nextElement has an element on the first pass. Properties
            // are added in the Dictionary's enumeration order.
            if (prop!=null && prop.size()>0) {
                Enumeration<String> i = prop.keys();
                String name;
                Object value;
                do {
                    name  = i.nextElement();
                    value = prop.get(name);
                    request.addProperty(name, value);
                } while (i.hasMoreElements());
            }

    		if (NewThread){//Create new Thread to invoque
    			Thread thread = new Thread(this);  
    			thread.start();  
    		    // This waits at most WebUtil.TimeOut ms for run to finish. A value of 0 would make
    		    // join wait without limit.
    		    thread.join(WebUtil.TimeOut); //How long before we give up?
    		}else{//Use same Thread
    			this.run();
    		}
    		   		
    		if (objResponse==null){
                // "?" is still set only when run recorded no error, so a missing response is
                // reported as a time out.
                if (ErrorInfo.equals("?")) ErrorInfo="Time Out";//if error logical still with "?"
                return false;
    		}else{
    			return true;
    		}
    		
    	}catch(Exception e){
    		// The exception text is appended to whatever ErrorInfo already holds.
    		ErrorInfo = ErrorInfo + "\n" + (e.getMessage() == null ? e.toString() : e.getMessage());
    		return false;
    	}
    }

    /**
     * Metodo privado utilizado na Thread
     */
    @Override
    public void run(){
    	try {
			SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.setOutputSoapObject(request);
			soapEnvelope.dotNet = true;

			HttpTransportSE httpTransport = new HttpTransportSE(URL);
	        httpTransport.debug = true;// Modo Debug

            Log.d(Util.APP, "CALL " + URL + ": " + Action);
            httpTransport.call(Action, soapEnvelope);         

	        if (SLEEPDATA>0) Util.Sleep(SLEEPDATA);

	        objResponse = soapEnvelope.getResponse(); //get response object  	        	        
	        // A null response makes getClass throw. The generic catch then sets a [WS3] message
	        // and objResponse stays null.
	        Log.d(Util.APP,"RESPONSE OK: " + objResponse.getClass().getName()+"");
	        
	    }catch(SoapFault soapFault) {
			ErrorInfo = "[WS1] Erro Soap: " + soapFault.faultstring;
			
		}catch(IOException e){
			ErrorInfo = "[WS2] Erro IO: " + (e.getMessage() == null ? e.toString() : e.getMessage());
			
		}catch(Exception e){//HttpResponseException,XmlPullParserException,
			// An HTML page in place of SOAP XML is reported as the service not being found.
			if (e.getMessage()!=null && e.getMessage().contains("START_TAG <html>"))
				ErrorInfo= "[WS3] Erro Fatal: WebService no encontrado!\n"+URL;
			else
				ErrorInfo = "[WS3] Erro Fatal: " + (e.getMessage() == null ? e.toString() : e.getMessage());
		}
    }
}
