/*
 * Checks a client's installation code and username against a configured server during an install4j
 * install by sending them as HTTP request headers, and records the outcome in installer variables.
 * install reads the code, username and URL from the context, posts the request, stores the body
 * via getContent, and sets speedfeed.client.checked from markers in the response's string form.
 * uninstall does nothing and returns false.
 */
package com.garravo.speedfeed.driver.install;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckClientAction extends AbstractInstallOrUninstallAction {

	private static final long serialVersionUID = 1L;
	private InstallerContext context; 
	
	public boolean install(InstallerContext context) throws UserCanceledException {
		if (context!=null) {
			this.context=context;
		} else {
			return false;
		}
		
		// Both result variables are reset first, so an early return or failed request leaves
		// checked false and no error text from an earlier run.
		this.context.setVariable("speedfeed.client.checked",false);
		this.context.setVariable("speedfeed.client.checked.error","");
				
		if (this.context.getVariable("installationcode")==null) return false;
		if (this.context.getVariable("username")==null) return false;
		String code=this.context.getVariable("installationcode").toString();
		String username=this.context.getVariable("username").toString();
		
		HttpPost post = new HttpPost(context.getVariable("speedfeed.config.current.url").toString());

           
        post.addHeader("customer_id", username);
        post.addHeader("crypt_key",code);
        post.addHeader("driver_version", "2.0");
        post.addHeader("func", "client_check");
        
        HttpClient httpclient = new DefaultHttpClient();
        
        try {
        	
        	HttpResponse response = httpclient.execute(post);
        	// The body is stored under the error variable whatever the outcome, with its lines
        	// joined without separators.
        	this.context.setVariable("speedfeed.client.checked.error",getContent(response));
        	// a response reporting a server version must also report sync result 202
        	if (response.toString().contains("server_version: ")) {
        		if (response.toString().contains("sync_result: 202")) {
        			this.context.setVariable("speedfeed.client.checked",true);
        			return true;
        		}
        		return false;
        	}           	        
        	// Reached when no server_version: marker appears, which counts as a successful check;
        	// for example, sync_result: 500 without server_version: still returns true.
        	this.context.setVariable("speedfeed.client.checked",true);
        	return true;
			
		} catch (ClientProtocolException e) {
			// Any failure while sending or reading returns false with checked still false.
			return false;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			// Runs on every path out of the try block, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
	}

	public boolean uninstall(UninstallerContext context)
			throws UserCanceledException {
		return false;
	}
	
	public String getContent(HttpResponse response) {
		String line = "";
        StringBuffer total = new StringBuffer();
        // The body is decoded as ISO-8859-1, and try-with-resources closes the reader.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "ISO-8859-1"))) {
			line = rd.readLine();
			
	        while (line != null) {
	            total.append(line);
	            line = rd.readLine();
	        }
	        return total.toString();
        } catch (UnsupportedEncodingException e) {
			// On failure the exception message is returned in place of the body, so it cannot be
			// told apart from response text.
			return e.getMessage();
		} catch (IllegalStateException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		}
        
	}

}
