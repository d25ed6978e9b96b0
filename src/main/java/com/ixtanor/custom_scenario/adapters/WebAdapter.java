/*
 * Wraps an HtmlUnit WebClient that emulates Chrome to script browser sessions: load pages, locate
 * elements by tag and attribute or text, click, type, fill form fields, run and assert JavaScript,
 * and wait for background scripts. init must be called first, since the other methods use the
 * client it creates. Most actions work on the page shown in the client's current window, and form
 * fills go to the chosen form or else the page's first form. Opening a page or clicking clears the
 * chosen form. close shuts the client and clears its cookies.
 */
package com.ixtanor.custom_scenario.adapters;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.ScriptResult;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;

public class WebAdapter implements AutoCloseable {
    
    private WebClient webClient;
    /**
     * Set by setCurrentForm and reset to null by openPage and click.
     */
    private HtmlForm currentForm;
    /**
     * Kept between waitForJS calls: the last count of pending jobs and how many rounds in a row it
     * stayed the same.
     */
    private int executingScriptsCount;
    private int waitCount;
    
    public void init(String srcAddress, boolean enableCss, boolean enableJs, boolean enableApplet){
        webClient = new WebClient(BrowserVersion.CHROME);
        initCommon(srcAddress, enableCss, enableJs, enableApplet);
    }

    public void init(String srcAddress, boolean enableCss, boolean enableJs, boolean enableApplet, String proxyHost, int proxyPort){
        webClient = new WebClient(BrowserVersion.CHROME, proxyHost, proxyPort);
        initCommon(srcAddress, enableCss, enableJs, enableApplet);
    }

    private void initCommon(String srcAddress, boolean enableCss, boolean enableJs, boolean enableApplet){

        // A source address that cannot be resolved is ignored, and the client keeps its default
        // local address.
        try {
            setLocalAddress(srcAddress);
        } catch (UnknownHostException ex) {
        }

        
        webClient.getOptions().setCssEnabled(enableCss);
        webClient.getOptions().setJavaScriptEnabled(enableJs);
        webClient.getOptions().setAppletEnabled(enableApplet);
        
        webClient.getCookieManager().setCookiesEnabled(true);
        // Script errors and failing HTTP statuses do not throw, so an error page still loads and
        // can be checked with contains.
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
        webClient.getOptions().setPrintContentOnFailingStatusCode(false);
    }
    
    /**
     * Installs a new credentials provider each time, so only the last call's credentials apply.
     */
    public void addNTCredentials(String host, int port, String username, String password, String workstation, String domain){
        AuthScope authscope = new AuthScope(host, port, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
        Credentials credentials = new NTCredentials(username, password, workstation, domain);
        DefaultCredentialsProvider cp = new DefaultCredentialsProvider();
        cp.setCredentials(authscope, credentials);
        webClient.setCredentialsProvider(cp);
    }
    
    public void setLocalAddress(String localAddrStr) throws UnknownHostException{
        
        // A null or empty address leaves the client's local address unchanged.
        if (localAddrStr != null && !localAddrStr.isEmpty()) {
            webClient.getOptions().setLocalAddress(InetAddress.getByName(localAddrStr));
        }
        
    }
    
    public void setJavascript(boolean js){
        webClient.getOptions().setJavaScriptEnabled(js);
    }
    
    /**
     * Returns null when there is no window or the loaded page is not HTML.
     */
    public HtmlPage getCurrentHtmlPage(){
        WebWindow window = webClient.getCurrentWindow();

        if (window!=null){
            Page page = window.getEnclosedPage();
            if (page instanceof HtmlPage)
                return (HtmlPage)page;
        }
        return null;
    }
    
    public void openPage(String url) throws IOException{
        // The returned page is not kept; later calls read it back through the current window.
        webClient.getPage(new URL(url));
        currentForm = null;
    }
    
    public void click(String elName, String attrName, String attrValue)throws IOException{
        HtmlPage currentHtmlPage = getCurrentHtmlPage();
        if (currentHtmlPage!=null){
            // getOneHtmlElementByAttribute throws if no element matches; with no HTML page loaded
            // nothing happens.
            HtmlElement element = currentHtmlPage.getDocumentElement().getOneHtmlElementByAttribute(elName, attrName, attrValue);
            click(element);
        }
    }
    
    public void click(HtmlElement element)throws IOException{
        element.click();
        // A click may load another page, so the chosen form is dropped.
        currentForm = null;
    }
    
    public void type(String elName, String attrName, String attrValue, String text)throws IOException{
        HtmlPage currentHtmlPage = getCurrentHtmlPage();
        if (currentHtmlPage!=null){
            HtmlElement element = currentHtmlPage.getDocumentElement().getOneHtmlElementByAttribute(elName, attrName, attrValue);
            type(element,text);
            
        }
    }

    public void type(HtmlElement element, String text)throws IOException{
        element.type(text);
    }
    
    public HtmlElement getElement(HtmlElement parent, String elName, String attrName, String attrValue)throws IOException{

        // A null parent searches the whole current page, which must be HTML or this throws
        // NullPointerException.
        return (parent==null?getCurrentHtmlPage().getDocumentElement():parent).getOneHtmlElementByAttribute(elName, attrName, attrValue);
    }
    
    public HtmlElement getElement(HtmlElement parent, String elName)throws IOException{

        // Returns the first element with the tag and throws if there is none.
        return (parent==null?getCurrentHtmlPage().getDocumentElement():parent).getElementsByTagName(elName).get(0);
    }

    public HtmlElement getElement(HtmlElement parent, String elName, String innerText)throws IOException{

        DomNodeList<HtmlElement> list = (parent==null?getCurrentHtmlPage().getDocumentElement():parent).getElementsByTagName(elName);
        for (HtmlElement el : list){
            // Line breaks are removed, then the text is trimmed and compared ignoring case: "\n
            // Log In \r\n" becomes "Log In" and matches "log in".
            String s = el.getTextContent().replace("\n", "").replace("\r", "").trim();
            if (s.equalsIgnoreCase(innerText))
                return el;
        }

        // Null when no element has that text.
        return null;
    }

    private HtmlForm getCurrentForm(){
        // With no form chosen, the first form on the page is used; get(0) throws if the page has no
        // forms.
        return currentForm==null?getCurrentHtmlPage().getForms().get(0):currentForm;
    }
    
    public void setCurrentForm(HtmlElement form){
        // Throws ClassCastException if the element is not a form.
        currentForm = (HtmlForm)form;
    }
    
    public void fillInput(String name, String value){
        HtmlInput input = getCurrentForm().getInputByName(name);
        // Throws if the form has no input with that name.
        input.setValueAttribute(value);
    }

    public void fillSelect(String name, int index){
        HtmlSelect select = getCurrentForm().getSelectByName(name);
        // The index is zero-based.
        select.setSelectedIndex(index);
    }

    @Override
    public void close(){
        webClient.close();
        // Cookies are cleared through the cookie manager after the client is closed.
        clearCookies();
    }    
    
    public boolean contains(String str){
        HtmlPage currentHtmlPage = getCurrentHtmlPage();
        // asXml includes tags and attributes, so str can match markup as well as visible text.
        return currentHtmlPage!=null && currentHtmlPage.asXml().contains(str);
    }

    public void printPage(){
        HtmlPage currentHtmlPage = getCurrentHtmlPage();
        if (currentHtmlPage!=null)
            System.out.println(currentHtmlPage.asXml());
    }
    
    /**
     * Waits until javascript finish to execute
     * @param timeout waits when javascripts are loading after this timeout is expired
     * @return count of left non-finished javascripts
     */
    public int waitForJS(long timeout){
        
        // Keeps waiting while more than one job is pending and the count has not stayed unchanged
        // for count+3 rounds. On a fresh adapter with two jobs stuck, the rounds give waitCount
        // 0,1,2,3,4,5, and it stops after six rounds; since the fields persist, a repeated count
        // carries waitCount over from an earlier call.
        do {
            
            int i = webClient.waitForBackgroundJavaScript(timeout); //returns count of background jobs still pending
            
            if (executingScriptsCount==i)
                waitCount++;
            else 
                waitCount=0;
            executingScriptsCount=i;
        } while (executingScriptsCount>1 && waitCount<executingScriptsCount+3);
        
        return executingScriptsCount;
    }
    
    public void debugJS(String script){
        HtmlPage currentHtmlPage = getCurrentHtmlPage();
        if (currentHtmlPage!=null){
            
            ScriptResult sr = currentHtmlPage.executeJavaScript(prepareScript(script));
            // The result is read and thrown away.
            sr.getJavaScriptResult();
        }
    }

    public void executeJS(String script){
        HtmlPage currentHtmlPage = getCurrentHtmlPage();
        if (currentHtmlPage!=null){
            
            currentHtmlPage.executeJavaScript(prepareScript(script));
        }
    }
    
    public void assertJS(String script, String expectedResult){
        HtmlPage currentHtmlPage = getCurrentHtmlPage();
        if (currentHtmlPage!=null){
            
            ScriptResult sr = currentHtmlPage.executeJavaScript(prepareScript(script));
            Object o = sr.getJavaScriptResult();

            // The result is compared through String.valueOf, so a null result matches the text
            // "null".
            if (!expectedResult.equals(String.valueOf(o)))
                throw new AssertionError(String.format("Expected '%s' but got '%s'",expectedResult, String.valueOf(o)));
        }
    }

    private String prepareScript(String script){
        // "~~" stands for a single quote, so "document.title==~~Home~~" runs as
        // "document.title=='Home'".
        return script.replace("~~","'");
    }

    /**
     * Reads commands from standard input, one per line: "printpage" prints the page, "wait" runs
     * waitForJS with two-second waits, and anything else is run as JavaScript. Exceptions from a
     * command are swallowed so the loop keeps reading.
     */
    public void doDebug() throws IOException{

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        
        while (true){
            try {
                String script = br.readLine();
                // end of input
                if (script == null)
                    return;
                if ("printpage".equals(script))
                    printPage();
                else if ("wait".equals(script))
                    waitForJS(2000L);
                else
                    debugJS(script);
            } catch (IOException e) {
                // a failing standard input ends the loop
                throw e;
            } catch (Exception e) {
            }
        }
    }

    public void sleep(long time) throws InterruptedException{
        Thread.sleep(time);
    }    

    public void clearCookies(){
        webClient.getCookieManager().clearCookies();
    }
}
