package com.zenvevel.viva.offline;

import android.content.Context;

import com.zenvevel.viva.HybridActivity;

public class OfflineStorageParser {
	
	//this method pull html content per specifications and refers for resources that should already be local
	//abstracting the Internal/Eternal storage interface by just having to know the content and where the root directory is
	public static String ParseHtml(AbstractStorage storage, String uri, String parameter){
				
		// Lookup order is uri plus parameter, then uri alone, then a loose match. An empty string
		// means not found.
		String returnStr = storage.loadContent(uri + parameter);
		
		if(returnStr.equals("")){
			//we search w/o the parameters
			returnStr = storage.loadContent(uri);
			
			if(returnStr.equals("")){
				//we search for anything that matches as a last resort
				returnStr = storage.loadContentLike(uri);
				
				if(!returnStr.equals("")){
					//a loose match was used; HybridActivity has a runnable that reports this
					new Thread(){
						public void run(){
							Context context = HybridActivity.getContext();
							((HybridActivity)context).getHandler().post(((HybridActivity)context).getNoMatchRunnable());
						}
					}.start();
				}
			}
		}
		
		//get the offline keys
		String[][] offlineKeys = storage.getOfflineKeys();
		
		//point root-relative image sources at the base URL
		returnStr = returnStr.replace("src=\"/Images", "src=\""+HybridActivity.baseURL + "Images");
		
		//replace each offline key with its local value
		for(int i=0; i<offlineKeys.length; i++){
			// Keys are replaced in array order, so a value that contains a later key is rewritten
			// again.
			returnStr = returnStr.replace(offlineKeys[i][0],offlineKeys[i][1]);
		}
		
		return returnStr;
	}

}
