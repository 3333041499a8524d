/*
 * Servlet filter wrapping every request. It sets CORS headers, answers OPTIONS preflight with 204,
 * sets trace and firm context, and lets configured or documentation paths straight through. For
 * other requests it reads and logs the body or query parameters. It can also verify a signed JSON
 * envelope (timestamp, nonce, sign) and swap the body for its decoded data field, then passes a
 * re-readable request and a buffering response down the chain. Afterwards it copies the buffered
 * output to the real response, logs JSON responses and elapsed time, and always clears
 * thread-bound context in finally.
 */
package com.lx.utils.web;

import com.github.pagehelper.PageHelper;
import com.lx.entity.Result;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;

public class SecurityFilter implements Filter {
	private Logger log = LoggerFactory.getLogger(SecurityFilter.class);
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String APPLICATION_JSON = "application/json";
	public static final String CONTENT_TYPE = "Content-Type";
	/**
	 * The full nonce key is this prefix plus token, ":" and nonce, so each nonce is tracked per
	 * Authorization token.
	 */
	private static final String NONCE = "system-server:nonce:";

	@Autowired
	private StringRedisTemplate redis;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		long startTime = System.currentTimeMillis();
		String url = request.getServletPath();
		try {
			String origin = request.getHeader("origin");
			String allowOrigin = OS.getProperty("server.allowOrigin.pattern");// 允许跨域的 Origin(正则)
			// The origin is echoed only when it matches the configured regex; the other CORS
			// headers are sent on every response.
			if (LX.isNotEmpty(origin) && LX.isNotEmpty(allowOrigin) && origin.matches(allowOrigin)) response.setHeader("Access-Control-Allow-Origin", origin);
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
			response.setHeader("Access-Control-Max-Age", "86400");
			response.setHeader("Access-Control-Allow-Headers", "*");

			// Preflight ends here with 204 and never reaches the chain.
			if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
                response.setStatus(HttpStatus.NO_CONTENT.value());
                return;
			}

			// This context is bound to the thread and cleared in the finally block, so pooled
			// threads do not carry it into the next request.
			OS.setLogTraceId();
			OS.setFirmId(request.getHeader("firmId"));

			String notAuthAndEncryption = OS.getProperty("server.notAuthAndEncryption.url.pattern");

			boolean isSpecialPath = url.matches("^((.*/swagger-resources.*)|(.*/webjars/.*)|(.*/v2/.*)|(.*/doc.html.*)|(/error)|(.*/favicon.ico)|(.*/serverlog/.*))$");

			// Matching paths pass unwrapped, with no body logging or signature check. A failure in
			// the chain becomes a JSON result with code 20001 and the cause's message.
			if ((LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)) || isSpecialPath) {
                try {
                    filterChain.doFilter(request, response);
                    return;
                } catch (Exception e) {
                    log.error("过滤器错误:", e);
                    setReturnInfo(response,new Result<>(20001, e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
                    return;
                }
            }

			// The Authorization value is masked in the log.
			log.info("开始请求接口==>"+url+" [请求头]AUTHORIZATION:{},FIRM_ID:{}",request.getHeader("Authorization") == null ? null : "******",request.getHeader("firmId"));
			ServletRequest chainRequest =request;
			request.getHeader(CONTENT_TYPE);
			if (POST.equals(request.getMethod().toUpperCase())) {  // 如果POST 请求参数放在body
				Map<String, String[]> formParams = request.getParameterMap();// 先解析表单参数, 读取 body 后容器不再解析
				String dataJson = StreamUtils.copyToString(request.getInputStream(), Charset.forName("UTF-8"));
				// For form posts the body is empty once parameters are parsed, so the parameter
				// map is logged instead.
				log.info("url==>"+url+" POST接口参数:"+(dataJson.isEmpty() ? LX.toJSONString(formParams) : dataJson));
				if ("true".equals(OS.getProperty("serveanr.encryptionAuthentication","false"))) {
					// checkSign can return null when data is empty; the wrapper turns null into an
					// empty body.
					chainRequest = new WrappedHttpServletRequest(request, checkSign(request,dataJson));
				}else {
					chainRequest = new WrappedHttpServletRequest(request, dataJson.getBytes(Charset.forName("UTF-8")));
				}
			}else if(GET.equals(request.getMethod().toUpperCase())) {
				String dataJson = LX.toJSONString(request.getParameterMap());
				log.info("url==>"+url+" GET接口参数:{}",dataJson);
				// For GET, downstream readers of the input stream see the query parameters as
				// JSON. Methods other than POST and GET reach the chain with the original request.
				chainRequest = new WrappedHttpServletRequest(request, dataJson.getBytes(Charset.forName("UTF-8")));
			}

			// Only output written through getOutputStream is buffered; getWriter is not
			// overridden, so writer output goes straight to the real response.
			ResponseWrapper wrapperResponse = new ResponseWrapper(response);
			filterChain.doFilter(chainRequest, wrapperResponse);

			byte[] content = wrapperResponse.getContent();
			// 获取到容器输出的数据再进行包装
			if (content.length > 0) {
				String contentType = wrapperResponse.getContentType();
				if(contentType != null && contentType.contains(APPLICATION_JSON)){
					String outBody = new String(content,"UTF-8");
					if(outBody != null && outBody.length()>5000) {
						// Logging is capped at the first 5000 characters.
						log.info("响应参数:{}",outBody.substring(0, 5000));						
					}else {
						log.info("响应参数:{}",outBody);
					}
				}
				ServletOutputStream out = response.getOutputStream();
				out.write(content);
				out.flush();
			}

			// 记录接口的调用时间
			long interval = System.currentTimeMillis() - startTime;
			// Calls over 3000 ms get warning text, still logged at info level.
			if (interval > 3000) {
				log.info("url==>{} ,请求完成警告,耗时  {}  毫秒", url, interval);
			} else {
				log.info("url==>{} ,请求完成,耗时  {}  毫秒", url, interval);
			}

		} catch (Exception e) {
			log.error("过滤器错误:", e);
			// Any failure in the steps above ends here and is answered with code 20001.
			setReturnInfo(response,new Result<>(20001, e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
		} finally {
			// This runs for every request, preflight included, so no thread-bound state outlives
			// it.
			MDC.remove("requestId");
			OS.remove();
			PageHelper.clearPage();
		}
	}

	private void setReturnInfo(HttpServletResponse response, Result info) {
		try {
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(LX.toJSONString(info));
		} catch (Exception e) {
			log.error("过滤器拦截失败!", e);
		}
	}
	
	private boolean isDev(HttpServletRequest request) {
		return OS.isDev() && "0".equals(request.getHeader("Authorization"));
	}
	
	@Override
	public void destroy() {
		
	}
	
	/**
	 * 获取请求header的参数
	 * @param request
	 * @return
	 */
    private Map<String, String> getHeadersInfo(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        Enumeration headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = (String) headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
        }
        return map;
    }
    
	/**
	 * 认证是否合法
	 * @param request
	 * @param dataJson
	 * @return 解密后的数据
	 * @throws Exception
	 */
	private byte[] checkSign(HttpServletRequest request, String dataJson) throws Exception {
		if (isDev(request)) return dataJson.getBytes(Charset.forName("UTF-8"));// 开发环境不用验证签名
		
		LX.exObj(dataJson,"签名验证失败,没有入参");
		// Only a JSON object body can hold the signed fields read below.
		if (!dataJson.startsWith("{")) LX.exMsg("POST参数需要加密时 body消息需要是json对象形式!");

		Var map = LX.toMap(dataJson);

		String timestamp = map.getStr("timestamp");// 时间戳
		LX.exObj(timestamp, "timestamp不能为空!");

		Long timestampMs = Long.parseLong(timestamp);
		// Age is counted in whole minutes: 15 min 59 s gives 15, which is not above 15, so it
		// passes. A timestamp in the future gives a negative age and also passes.
		boolean forMoreThan = (System.currentTimeMillis() - timestampMs) / (1000 * 60) > 15;// 请求失效时间,超过15分钟,异常
		LX.exMsg(forMoreThan, "时间大于15分钟,不能调用接口");

		String nonce = map.getStr("nonce");// 随机数
		LX.exObj(nonce, "nonce不能为空!");

		String token = request.getHeader("Authorization");
		// Adding the token before signing means the signature also covers the Authorization header
		// value.
		map.put("token",token);
		
		// Both sides are upper-cased, so the hex comparison ignores case.
		String sign = map.getStr("sign").toUpperCase();
		String expected = generateSignature(map).toUpperCase();
		
		LX.exMsg(!sign.equals(expected),"方法签名认证失败!" );
		// nonce 在请求有效期内(时间戳检查 16 分钟内都通过)只能用一次
		long nonceMs = timestampMs + 16 * 60 * 1000 - System.currentTimeMillis();
		// setIfAbsent is false when the key already exists, so a repeated nonce is rejected.
		LX.exMsg(!redis.opsForValue().setIfAbsent(NONCE + token + ":" + nonce, "1", nonceMs, TimeUnit.MILLISECONDS), "nonce已使用,请求不能重复!");
		
		//解密数据
		return parseData(map.getStr("data"),request);
	}
	
	/**
	 * 生成签名: 除 sign 外的非空参数按 key 排序拼接后取 md5
	 * @param data 请求参数
	 * @return
	 * @throws Exception
	 */
	public static String generateSignature(final Var data) throws Exception {
		// Keys are sorted and sign is skipped, as are blank values; the rest are joined as k=v
		// with "&" and hashed. For a=1, b=2, c=" " and sign=x, the input is "a=1&b=2".
		Set<String> keySet = data.keySet();
		String[] keyArray = keySet.toArray(new String[keySet.size()]);
		Arrays.sort(keyArray);

		StringBuilder sb = new StringBuilder();
		for (String k : keyArray) {
			if ("sign".equals(k))
				continue;
			
			if (data.getStr(k).trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(k).append("=").append(data.getStr(k).trim());
			}
		}

		return LX.md5(sb.toString());
	}

	/**
	 * An empty data field gives null, which becomes an empty body. Decoded bytes are returned only
	 * for POST; other methods get null.
	 */
	private byte[] parseData(String data,HttpServletRequest request) {
		if (LX.isEmpty(data)) return null;
		String newBody = LX.decode(data);
		byte[] reqBodyBytes = newBody.getBytes(Charset.forName("UTF-8")); // 重新编码
		
		log.info("实际请求参数:{}",newBody);
		
		if(POST.equals(request.getMethod())) return reqBodyBytes;
		
		if(GET.equals(request.getMethod())) {/*GET请求不做处理*/}
		
		return null;
	}

	/**
	 * 包装类 用来获取 inputStream 用的
	 */
	class WrappedHttpServletRequest extends HttpServletRequestWrapper{
		/**
		 * The raw bytes are kept so that getRequestParams can rebuild the body as text.
		 */
		private byte[] bytes;
		private WrappedServletInputStream wrappedServletInputStream;

		public WrappedHttpServletRequest(HttpServletRequest request, byte[] bytes) throws IOException {
			super(request);
			if (bytes == null){
				bytes = new byte[]{};
			}
			this.bytes = bytes;
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
			wrappedServletInputStream = new WrappedServletInputStream(byteArrayInputStream);
			reWriteInputStream(bytes);
		}

		/**
		 * Installing a fresh stream over the same bytes lets the body be read again from the
		 * start.
		 */
		public void reWriteInputStream(byte[] bytes){
			wrappedServletInputStream.setStream(new ByteArrayInputStream(bytes != null ? bytes : new byte[]{}));
		}

		@Override
		public ServletInputStream getInputStream() throws IOException{
			return wrappedServletInputStream;
		}

		@Override
		public BufferedReader getReader() throws IOException{
			// The reader always decodes as UTF-8, whatever the request's declared encoding.
			return new BufferedReader(new InputStreamReader(wrappedServletInputStream, Charset.forName("UTF-8")));
		}

		public String getRequestParams() throws IOException{
			return new String(bytes,getCharacterEncoding());
		}

		private class WrappedServletInputStream extends ServletInputStream {
			private InputStream stream;

			public void setStream(InputStream stream){
				this.stream = stream;
			}

			public WrappedServletInputStream(InputStream stream){
				this.stream = stream;
			}

			@Override
			public int read() throws IOException {
				return stream.read();
			}

			/**
			 * Reads come from an in-memory array, so blocking reads work; a registered read
			 * listener is never called.
			 */
			@Override
			public boolean isFinished(){
				return true;
			}

			@Override
			public boolean isReady(){
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener){

			}
		}
	}

	class ResponseWrapper extends HttpServletResponseWrapper {
		/**
		 * Collects everything the chain writes through getOutputStream until doFilter copies it
		 * out.
		 */
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private ServletOutputStream out = new WrapperOutputStream(buffer);

		public ResponseWrapper(HttpServletResponse httpServletResponse) {
			super(httpServletResponse);
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			return out;
		}

		@Override
		public void flushBuffer() throws IOException {
			if (out != null) {
				out.flush();
			}
		}

		// 增加此方法,需要获取字节
		public byte[] getContent() throws IOException {
			// Flushing first makes sure every written byte is in the buffer before it is copied.
			flushBuffer();
			return buffer.toByteArray();
		}

		class WrapperOutputStream extends ServletOutputStream {
			private ByteArrayOutputStream bos;

			public WrapperOutputStream(ByteArrayOutputStream bos) {
				this.bos = bos;
			}

			@Override
			public void write(int b) throws IOException {
				// Each byte is appended to the shared buffer, not sent to the client.
				bos.write(b);
			}

			@Override
			public boolean isReady() {
				return false;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
			}
		}
	}
}
