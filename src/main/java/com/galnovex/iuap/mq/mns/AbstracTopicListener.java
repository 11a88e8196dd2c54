/*
 * Handles HTTP push notifications from an MNS topic inside a servlet container. A subclass calls
 * fetchMessage, which first runs validate to check the signing headers through MnsNotifyValidator,
 * then reads the body and unwraps it. Both methods report their outcome through the response
 * status as well as the return value: 400 for missing headers, 403 for a failed signature check,
 * 500 for a read or parse error, and 204 on success. The body is read only after validation
 * passes.
 */
package com.galnovex.iuap.mq.mns;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云MNS 默认实现
 * 具体目标是负责将推送的MNS消息
 * 进行适当的校验和消息体获取  
 *
 */
public abstract class AbstracTopicListener {
	
	/**
	 * getClass() returns the concrete subclass, so log lines carry the subclass name.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	
	/**
	 * 校验请求信息
	 * @param request
	 * @param response
	 * @return
	 */
	public boolean validate(HttpServletRequest request, HttpServletResponse response) {
		
		String cert = request.getHeader("x-mns-signing-cert-url");              
		String authorization = request.getHeader("Authorization");         
		String mnsRequestId = request.getHeader("x-mns-request-id");  
		// All three headers must be present and non-blank; if any is missing, the method stops
		// here with status 400 before any decoding or signature work.
		if(StringUtils.isBlank(cert)||StringUtils.isBlank(authorization)||StringUtils.isBlank(mnsRequestId)) {
			logger.error("needed Header not found!");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return false;
		} 
		// The cert header holds the signing certificate URL in Base64; it is decoded with the
		// platform default charset and passed to the authenticator as a plain string.
		String certDecode = new String(Base64.decodeBase64(cert));  
		logger.info("SigningCertURL is {}!", certDecode);
		// Each request header is copied into a map with the single value getHeader returns,
		// because the authenticator takes headers as a map rather than the request.
		Map<String,String> headers = new HashMap<>();
		Enumeration<String> headerNamesEnum = request.getHeaderNames();
		String headerName;
		while(headerNamesEnum.hasMoreElements()) {
			headerName = headerNamesEnum.nextElement();
			headers.put(headerName, request.getHeader(headerName));
			logger.info("header {} is {}!", headerName,request.getHeader(headerName));
		} 
		String target = request.getRequestURI();
		logger.info("target is {}!",target);
		// Upper-casing uses a fixed English locale, so "post" becomes "POST" whatever the server's
		// default locale is.
		String method = request.getMethod().toUpperCase(Locale.ENGLISH);
		
		// On success no status is set here; fetchMessage sets 204 after it reads the body.
		if(!MnsNotifyValidator.authenticate(method, target, headers, certDecode)) {
			logger.error("authenticate fail!");
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}else {
			return true;
		}					
	}
	
	
	/**
	 * get the message from mns queue
	 * if NotificationContentFormat is set as XML,then we parse it as org.. XML
	 * else we set the post message directly
	 * 
	 * @param request
	 * @param response
	 * @return  the post message ,return is null if we validate fail or something wrong
	 */
	public String fetchMessage(HttpServletRequest request, HttpServletResponse response) {
		
		//校验请求是否真实有效
		if(!validate(request,response)) {
			// validate has already set 400 or 403 on the response.
			return null;
		}
		// The value starts empty, so an exception while reading or parsing returns the empty
		// string with status 500, and an XML body without a Message element also returns empty,
		// but with status 204.
		String result = "";
		try {
			String body = IOUtils.toString(request.getInputStream(), "UTF-8");
			// Only an exact match of this declaration selects XML parsing, with double quotes and
			// uppercase UTF-8; a body starting with <?xml version='1.0'?> or with leading
			// whitespace is returned unparsed.
			if(body.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
				SAXReader reader = new SAXReader();
				// The parser rejects any body that contains a DOCTYPE declaration; such a body
				// throws and ends in status 500.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = reader.read(new StringReader(body));
				Element root = doc.getRootElement();
				Element messageElement = root.element("Message");
				if(messageElement!=null) {
					// Only the text of the root's direct Message child is returned; the other
					// elements of the notification are dropped.
					result = messageElement.getText();
				}					
			}else {
				result = body;
			}			
		}catch(Exception e) {
			logger.error("subscript topic error!", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return result;
		}
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);	
		logger.info("get topic message success");
		return result;
	}

}
