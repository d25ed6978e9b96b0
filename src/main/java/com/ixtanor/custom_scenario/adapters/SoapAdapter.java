/*
 * Posts an XML body over HTTP with a SOAPAction header and keeps the reply body so later calls can
 * test it for a substring. postData must run before checkResponse, because the stored reply starts
 * as null and close sets it back to null.
 */
package com.ixtanor.custom_scenario.adapters;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class SoapAdapter implements AutoCloseable {
    
    /**
     * Holds only the body of the most recent reply; each postData call overwrites it.
     */
    private String soapResponse = null;
    
    public void postData(String url, String postData, String soapAction) throws IOException {
        
        // The client, with its connections, is closed once the reply is read.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            
            StringEntity strEntity = new StringEntity(postData, ContentType.TEXT_XML);
            HttpPost post = new HttpPost(url);
            post.setHeader("SOAPAction", soapAction);
            post.setEntity(strEntity);
            
            HttpResponse response = httpClient.execute(post);
            HttpEntity respEntity = response.getEntity();
            // The status code is not examined, so an error reply's body is stored and checked like
            // any other.
            soapResponse = EntityUtils.toString(respEntity);
        }
    }
    
    public boolean checkResponse(String response){
        // Throws NullPointerException if postData has not run yet or close has cleared the reply.
        return soapResponse.contains(response);
    }
    
    
    @Override
    public void close() throws Exception {
        soapResponse = null;
    }

}
