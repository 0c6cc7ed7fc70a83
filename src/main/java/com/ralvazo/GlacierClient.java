/*
 * Connects a push-message client to a server through a Glacier2 session and keeps that connection
 * alive. The constructor loads Ice properties from a file and checks the required token and
 * version keys before calling connect. connect builds a session factory, and its connected
 * callback does the registration: fetch a token, register the accept and heartbeat servants with
 * the session, then call startPush. The outcome goes into the shared response object. On success a
 * one-thread scheduler pings the server every 60 seconds, while disconnect or connect failure
 * triggers a new connect unless close has set noReconnection. The callbacks write communicator,
 * session and response, and getResponse, msgSubmit and close read them.
 */
package com.ralvazo;

import Glacier2.SessionCallback;
import Glacier2.SessionFactoryHelper;
import Glacier2.SessionHelper;
import Glacier2.SessionNotExistException;

import Ice.Communicator;
import Ice.InitializationData;
import Ice.ObjectNotExistException;
import Ice.UnknownLocalException;
import Ice.UnmarshalOutOfBoundsException;
import Ice.Util;

import com.config.ErrorMessage;
import com.config.Version;
import com.ice.IceUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import segi.common.mq.push.client.Client.MQAcceptClientPrx;
import segi.common.mq.push.client.Client.MQAcceptClientPrxHelper;
import segi.common.mq.push.client.Client.MQSessionPrx;
import segi.common.mq.push.client.Client.MQSessionPrxHelper;
import segi.common.mq.push.client.Client.MqPushParam;
import segi.common.mq.push.client.Client.MqPushResponse;
import segi.common.mq.push.client.Client.MqPushResponseHolder;
import segi.common.mq.push.client.Client.MqPushServerPrx;
import segi.common.mq.push.client.Client.ServerGetTokenPrx;
import segi.common.mq.push.client.Client.SubmitMsgHandleStatePrx;
import segi.common.mq.push.client.Client.TokenParam;
import segi.common.mq.push.client.Client._HeartbeatClientDisp;
import segi.common.mq.push.client.Client._MQAcceptClientDisp;

/**
 * 消息推送客户端接入类
 * 
 *
 */
public class GlacierClient {

	/** 9.ice初始化参数 */
	private InitializationData initData = new InitializationData();
	/** 10.返回的信息 */
	private final MqPushResponse response = new MqPushResponse();
	/** 14.通信器对象 */
	private Communicator communicator;
	/** 15.会话对象 */
	private SessionHelper session;
	/** 17.是否不执行重连 */
	private boolean noReconnection = false;
	/** 18.警告语 */
	private static final String blockWarning = ",联系服务端.线程将永久阻塞,请手动停掉进程!";

	/**
	 * 1.构造方法匹配收到消息的接口实现类
	 * 
	 * @param iceConfigPath
	 *            :ice参数配置文件,绝对路经
	 * @param clientImpl
	 *            :监听接口的实现子类的实例,交由客户端去处理业务逻辑
	 * @param tags
	 *            :标签
	 * @param basecode
	 *            :唯一基码
	 * @throws RuntimeException
	 */
	public GlacierClient(String iceConfigPath, _MQAcceptClientDisp clientImpl, String tags, String basecode)
			throws RuntimeException {
		// 读取参数
		try {
			// Properties are created fresh and then loaded from the given path. Any failure,
			// including a missing file, is printed and rethrown as a RuntimeException carrying
			// READ_FILE_ERROR.
			initData.properties = Util.createProperties();
			initData.properties.load(iceConfigPath);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(ErrorMessage.READ_FILE_ERROR);
		}
		// 判断用户名
		String username = initData.properties.getProperty("token.username");
		// Each required key must be present and non-empty. The first missing one aborts
		// construction before any connection is attempted.
		if (username == null || "".equals(username)) {
			throw new RuntimeException(ErrorMessage.USER_NAME_EMPTY);
		}
		// 判断密码
		String password = initData.properties.getProperty("token.password");
		if (password == null || "".equals(password)) {
			throw new RuntimeException(ErrorMessage.PWD_IS_EMPTY);
		}
		// 判断范围
		String scope = initData.properties.getProperty("token.scope");
		if (scope == null || "".equals(scope)) {
			throw new RuntimeException(ErrorMessage.SCOPE);
		}
		// 判断版本号
		String version = initData.properties.getProperty("service.version");
		// The configured version is copied into the system property of the same name, so
		// Version.getVersion returns it afterwards.
		if (version == null || "".equals(version)) {
			throw new RuntimeException(ErrorMessage.VERSION);
		}
		// 把版本号写入系统属性
		System.setProperty("service.version", version);
		// 读取客户端id
		String clientid = initData.properties.getProperty("token.clientid");
		// clientid is not checked here and may be null when passed on to the token request.
		this.connect(clientImpl, tags, basecode, password, username, clientid, scope);
	}

	/**
	 * 连接服务端
	 * 
	 * @param clientImpl
	 * @param tags
	 * @param basecode
	 * @param password
	 * @param username
	 * @param clientid
	 * @param scope
	 */
	private void connect(_MQAcceptClientDisp clientImpl, String tags, String basecode, String password,
			String username, String clientid, String scope) {

		// 1.假如断开过连接就不要执行重新连接了
		if (noReconnection) {
			// Once close has set noReconnection, the first attempt and every reconnect stop here
			// and record code -1 instead of opening a session.
			response.setCode("-1");
			response.setMessage("不执行重连,因为是主动断开的.");
			return;
		}
		// 2.创建连接工厂
		SessionFactoryHelper sessionFactoryHelper = new SessionFactoryHelper(initData, new SessionCallback() {
			@Override
			public void createdCommunicator(SessionHelper sessionHelper) {
			}

			// ret[0] receives the startPush response and ret[1] the push-server proxy, which the
			// heartbeat task later reuses for its pings.
			@Override
			public void connected(SessionHelper sessionHelper) throws SessionNotExistException {
				// 0.返回值接收对象
				Object[] ret = new Object[2];
				// There is one scheduler per session. Every failure branch shuts it down, and it
				// is used only for heartbeats after a successful start.
				ScheduledExecutorService es = Executors.newScheduledThreadPool(1);
				try {
					// 1.准备,获取token,设置客户端代理,回调代理,心跳代理
					MqPushParam param = ready(sessionHelper, clientImpl, tags, basecode, password, username, clientid,
							scope);
					// 2.绑定注册
					action(param, sessionHelper, ret);
					// The server's code and message are copied into the shared response. A code of
					// "0" is what selects the heartbeat branch below.
					MqPushResponse mr = (MqPushResponse) ret[0];
					response.setCode(mr.getCode());
					response.setMessage(mr.getMessage());
				} catch (NullPointerException e) {// 捕获代理对象/token获取为空异常
					response.setCode("-1");
					response.setMessage(e.getMessage() + blockWarning);
					es.shutdown();
					try {
						synchronized (this) {
							wait();
						}
					} catch (Throwable e1) {
					}
				} catch (UnmarshalOutOfBoundsException e) {// 捕获客户端版本号不一致异常
					response.setCode("-1");
					response.setMessage("客户端描述文件版本不一致" + blockWarning);
					es.shutdown();
					try {
						synchronized (this) {
							wait();
						}
					} catch (Throwable e1) {
					}
				} catch (UnknownLocalException | ObjectNotExistException e) {
					response.setCode("-1");
					response.setMessage("调用订阅服务端接口程序不存在.");
					es.shutdown();
					sleep(30);
					sessionHelper.destroy();
					return;
				} catch (Throwable e1) {
					e1.printStackTrace();
					response.setCode("-1");
					response.setMessage("启动时,调用订阅服务端发生未知异常." + blockWarning);
					es.shutdown();
					try {
						synchronized (this) {
							wait();
						}
					} catch (Throwable e) {
					}
				}
				// 启动失败或已主动断开则销毁会话,否则定时心跳检测
				if (!"0".equals(response.getCode()) || noReconnection) {
					es.shutdown();
					sleep(30);
					sessionHelper.destroy();
				} else {
					// communicator and session are published only after a successful start, and
					// msgSubmit and close depend on them.
					communicator = sessionHelper.communicator();
					session = sessionHelper;
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// A dropped session's heartbeat stops here instead of reporting over the new session.
							if (session != sessionHelper) {
								es.shutdown();
								return;
							}
							try {
								// This is the proxy that action stored after startPush.
								MqPushServerPrx prx = (MqPushServerPrx) ret[1];
								prx.jump();
								// Each successful ping rewrites the response to code 0, so
								// getResponse reports a healthy connection again.
								response.setCode("0");
								response.setMessage("60秒一次心跳检测为正常,网络连接正常,推送服务端连接正常.");
							} catch (Throwable e) {
								// A failed ping marks the response -1, waits 3 seconds, destroys
								// the session and stops further pings.
								response.setCode("-1");
								response.setMessage("心跳检测异常,与推送服务端长时间未检测关系,执行摧毁网络连接.");
								sleep(3);
								sessionHelper.destroy();
								es.shutdown();
							}
						}
					};
					// The first ping comes 60 seconds after the start, then one follows every 60
					// seconds.
					es.scheduleAtFixedRate(r, 60, 60, TimeUnit.SECONDS);
				}
			}// ~

			// 如果因某些原因与服务端断开连接,直接连接服务端
			@Override
			public void disconnected(SessionHelper sessionHelper) {
				// Clearing session makes any still-scheduled heartbeat for the old session stop at
				// its identity check. connect is then re-entered with the same arguments after 3
				// seconds.
				communicator = null;
				session = null;
				response.setCode("-1");
				response.setMessage("连接断开,开始重新连接");
				sleep(3);
				connect(clientImpl, tags, basecode, password, username, clientid, scope);
			}

			// This is handled the same as a disconnect, except the cause is printed first.
			@Override
			public void connectFailed(SessionHelper sessionHelper, Throwable throwable) {
				communicator = null;
				session = null;
				throwable.printStackTrace();
				response.setCode("-1");
				response.setMessage("连接失败,开始重新连接");
				sleep(3);
				connect(clientImpl, tags, basecode, password, username, clientid, scope);
			}

		});
		// 3.连接服务端
		sessionFactoryHelper.connect();
	}

	/**
	 * 2.获取token
	 * 
	 * @param session
	 * @return
	 */
	private String getToken(SessionHelper session, String password, String username, String clientid, String scope) {
		// The token request carries the configured credentials and scope. IceUtil resolves the
		// token proxy from this session's communicator.
		TokenParam tokenParam = new TokenParam();
		tokenParam.setPassword(password);
		tokenParam.setUsername(username);
		tokenParam.setClientid(clientid);
		tokenParam.setScope(scope);
		ServerGetTokenPrx tokenPrx = IceUtil.getIceProxy(session.communicator(), ServerGetTokenPrx.class);
		return tokenPrx.getToken(tokenParam);
	}

	/**
	 * 3.设置客户端代理
	 * 
	 * @param clientImpl
	 * @param session
	 * @return
	 * @throws Throwable
	 */
	private MqPushResponse setAccept(_MQAcceptClientDisp clientImpl, SessionHelper session) throws Throwable {
		// A.建立代理
		MQAcceptClientPrx prx = MQAcceptClientPrxHelper.uncheckedCast(session.addWithUUID(clientImpl));
		// B.把代理交给会话并返回结果
		MQSessionPrx mqSessionPrx = MQSessionPrxHelper.checkedCast(session.session());
		// The caller treats code "0" as success and takes the registered proxy from the response
		// data.
		return mqSessionPrx.keepClientCallBack(prx);
	}

	/**
	 * 4.注册心跳检测
	 * 
	 * @param clientImpl
	 * @param session
	 * @return
	 * @throws Throwable
	 */
	private MqPushResponse setHeartbeat(_HeartbeatClientDisp clientImpl, SessionHelper session) throws Throwable {
		// A.建立代理
		MQAcceptClientPrx prx = MQAcceptClientPrxHelper.uncheckedCast(session.addWithUUID(clientImpl));
		// B.把代理交给会话并返回结果
		MQSessionPrx mqSessionPrx = MQSessionPrxHelper.checkedCast(session.session());
		return mqSessionPrx.keepClientCallBack(prx);
	}

	/**
	 * 5.准备,获取token,设置回调代理,注册心跳检测,组装推送参数
	 * 
	 * @throws Throwable
	 */
	private MqPushParam ready(SessionHelper session, _MQAcceptClientDisp clientImpl, String tags, String basecode,
			String password, String username, String clientid, String scope) throws Throwable {
		// 6.获取token
		String tokenStr = this.getToken(session, password, username, clientid, scope);
		// A null or empty token is raised as a NullPointerException so that connected handles it
		// in its first catch branch.
		if (tokenStr == null || tokenStr.length() == 0) {
			throw new NullPointerException(ErrorMessage.GET_TOKEN);
		}
		// 7.设置回调代理,注册并返回
		MqPushResponse acceptRes = setAccept(clientImpl, session);
		if (!"0".equals(acceptRes.getCode())) {
			throw new NullPointerException(ErrorMessage.SESSION_PRX);
		}
		// 8.设置客户端心跳代理
		MqPushResponse heartbeatRes = setHeartbeat(new HeartbeatClientImpl(), session);
		if (!"0".equals(heartbeatRes.getCode())) {
			throw new NullPointerException(ErrorMessage.HEARBEAT_PRX);
		}
		// 9.组装参数对象
		MqPushParam param = new MqPushParam();
		// The parameter combines both registered proxies, the token, the tag, the scope and
		// basecode, which is sent as the topic.
		param.setClientprx(acceptRes.getData());
		param.setHeartbeatprx(heartbeatRes.getData());
		param.setToken(tokenStr);
		param.setTag(tags);
		param.setScope(scope);
		param.setTopic(basecode);
		return param;
	}

	/**
	 * 6.核心:接受消息
	 * 
	 * @param param
	 * @param session
	 * @param results
	 */
	private void action(MqPushParam param, SessionHelper session, Object[] results) {
		MqPushServerPrx prx = IceUtil.getIceProxy(session.communicator(), MqPushServerPrx.class);
		MqPushResponseHolder rep = new MqPushResponseHolder();
		// The client version constant is sent with every start request. The holder's value is the
		// server's reply.
		param.setClientversion(Version.clientVersion);
		prx.startPush(param, rep);
		results[0] = rep.value;
		results[1] = prx;
	}

	/**
	 * 获取返回
	 * 
	 * @return
	 */
	public MqPushResponse getResponse() {
		// An empty code means no callback has written a result yet, so it is replaced with -1 and
		// a not-started message.
		if (response.getCode().length() == 0) {
			response.setCode("-1");
			response.setMessage("客户端还未启动过");
		}
		return response;
	}

	/**
	 * 睡多少秒
	 * 
	 * @param timeout
	 */
	private void sleep(long timeout) {
		try {
			TimeUnit.SECONDS.sleep(timeout);
		} catch (Throwable e) {
		}
	}

	/**
	 * 回馈推送消息的处理状态
	 * 
	 * @param msgid
	 *            消息id
	 * @param state
	 *            1表示处理成功,2表示处理失败
	 * @param errormsg
	 *            处理失败的错误堆栈信息
	 * @throws RuntimeException
	 */
	public void msgSubmit(String msgid, int state, String errormsg) throws RuntimeException {
		// state must be 1 or 2. Any other value throws before anything is sent.
		if (!(state == 1 || state == 2)) {
			throw new RuntimeException("传入的状态码不对,只能是(1成功,2失败)");
		}
		// This uses the communicator published after a successful start; after a disconnect it is
		// null until the next start succeeds.
		SubmitMsgHandleStatePrx smsp = IceUtil.getIceProxy(communicator, SubmitMsgHandleStatePrx.class);
		smsp.submit(msgid, state, errormsg);
	}

	/**
	 * 关闭客户端连接
	 */
	public void close() {
		// The flag is set first, so any reconnect attempted after this point returns at connect's
		// first check.
		noReconnection = true;
		if (session != null)
			session.destroy();
	}

}
