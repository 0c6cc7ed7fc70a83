// 替身: 推送服务端的替身 (stand-in), 不是真正的推送服务. 它只做客户端用到的部分, 放在真正的 glacier2router 后面.
package stub;

import Glacier2.SSLInfo;
import Glacier2.SessionControlPrx;
import Glacier2.SessionPrx;
import Glacier2._SSLSessionManagerDisp;

import Ice.AMD_Locator_findAdapterById;
import Ice.AMD_Locator_findObjectById;
import Ice.Communicator;
import Ice.Current;
import Ice.Identity;
import Ice.LocatorRegistryPrx;
import Ice.ObjectAdapter;
import Ice.Util;
import Ice._LocatorDisp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import segi.common.mq.push.client.Client.HeartbeatClientPrxHelper;
import segi.common.mq.push.client.Client.MQAcceptClientPrx;
import segi.common.mq.push.client.Client.MQAcceptClientPrxHelper;
import segi.common.mq.push.client.Client.MQSessionPrxHelper;
import segi.common.mq.push.client.Client.MqPushParam;
import segi.common.mq.push.client.Client.MqPushResponse;
import segi.common.mq.push.client.Client.MqPushResponseHolder;
import segi.common.mq.push.client.Client.TokenParam;
import segi.common.mq.push.client.Client._MQSessionDisp;
import segi.common.mq.push.client.Client._MqPushServerDisp;
import segi.common.mq.push.client.Client._ServerGetTokenDisp;
import segi.common.mq.push.client.Client._SubmitMsgHandleStateDisp;

/**
 * 替身推送服务端. 用法: PushServer [stubs/pushserver.properties], 标准输入每行 "topic data" 推给该 topic 的订阅者.
 */
public class PushServer {
    private static final String PREFIX = "segi.common.mq.push.client.Client.";

    public final Communicator communicator;
    private final ObjectAdapter adapter;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, MQAcceptClientPrx> subscribers = new ConcurrentHashMap<>();
    /** 供测试查看: 收到的 startPush 参数, 心跳代理的回答, 客户端心跳次数, 处理状态回馈. */
    public final List<MqPushParam> startPushes = new CopyOnWriteArrayList<>();
    public final List<Integer> heartbeatAnswers = new CopyOnWriteArrayList<>();
    public final AtomicInteger jumps = new AtomicInteger();
    public final List<String> submits = new CopyOnWriteArrayList<>();
    private final AtomicInteger msgids = new AtomicInteger();

    public PushServer(String configPath) {
        Ice.InitializationData initData = new Ice.InitializationData();
        initData.properties = Util.createProperties();
        initData.properties.load(configPath);
        communicator = Util.initialize(initData);
        Ice.Properties props = communicator.getProperties();
        String version = props.getProperty("service.version");
        adapter = communicator.createObjectAdapter("PushServer");
        adapter.add(new SessionManager(), Util.stringToIdentity("SSLSessionManager"));
        adapter.add(new Locator(), Util.stringToIdentity("Locator"));
        adapter.add(new TokenServer(props.getProperty("token.username"), props.getProperty("token.password")),
                new Identity(PREFIX + "ServerGetToken" + version, ""));
        adapter.add(new MqPushServer(), new Identity(PREFIX + "MqPushServer" + version, ""));
        adapter.add(new SubmitServer(), new Identity(PREFIX + "SubmitMsgHandleState" + version, ""));
        adapter.activate();
    }

    /** 把 data 推给 topic 的订阅者, 返回它的回答; 没有订阅者时返回 null. */
    public MqPushResponse push(String topic, String data) {
        MQAcceptClientPrx prx = subscribers.get(topic);
        if (prx == null) {
            System.out.println("topic " + topic + " 没有订阅者");
            return null;
        }
        MqPushResponse rep = prx.accept(new MqPushResponse("0", "", data, "msg" + msgids.incrementAndGet()));
        System.out.println("推送 " + topic + ": code=" + rep.getCode() + ", message=" + rep.getMessage());
        return rep;
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? args[0] : "stubs/pushserver.properties");
        System.out.println("替身推送服务端已启动, 输入 \"topic data\" 推送消息");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2) {
                continue;
            }
            try {
                server.push(parts[0], parts[1]);
            } catch (Ice.LocalException e) {
                System.out.println("推送失败: " + e);
            }
        }
        server.communicator.waitForShutdown();
    }

    class SessionManager extends _SSLSessionManagerDisp {
        @Override
        public SessionPrx create(SSLInfo info, SessionControlPrx control, Current current) {
            return MQSessionPrxHelper.uncheckedCast(adapter.addWithUUID(new MQSession()));
        }
    }

    class MQSession extends _MQSessionDisp {
        @Override
        public MqPushResponse keepClientCallBack(MQAcceptClientPrx prx, Current current) {
            return new MqPushResponse("0", "回调代理已保存", communicator.proxyToString(prx), "");
        }

        @Override
        public void destroy(Current current) {
            adapter.remove(current.id);
        }
    }

    class TokenServer extends _ServerGetTokenDisp {
        private final String username;
        private final String password;

        TokenServer(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public String getToken(TokenParam param, Current current) {
            if (!username.equals(param.getUsername()) || !password.equals(param.getPassword())) {
                return "";
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return token;
        }
    }

    class MqPushServer extends _MqPushServerDisp {
        @Override
        public void startPush(MqPushParam param, MqPushResponseHolder rep, Current current) {
            if (!tokens.contains(param.getToken())) {
                rep.value = new MqPushResponse("1", "token无效", "", "");
                return;
            }
            subscribers.put(param.getTopic(), MQAcceptClientPrxHelper.uncheckedCast(
                    communicator.stringToProxy(param.getClientprx())));
            startPushes.add(param);
            int answer = HeartbeatClientPrxHelper.uncheckedCast(
                    communicator.stringToProxy(param.getHeartbeatprx())).jump();
            heartbeatAnswers.add(answer);
            System.out.println("startPush topic=" + param.getTopic() + " tag=" + param.getTag()
                    + " clientversion=" + param.getClientversion() + ", 客户端心跳回答 " + answer);
            rep.value = new MqPushResponse("0", "订阅成功", "", "");
        }

        @Override
        public void jump(Current current) {
            jumps.incrementAndGet();
            System.out.println("收到客户端心跳");
        }
    }

    class SubmitServer extends _SubmitMsgHandleStateDisp {
        @Override
        public void submit(String msgid, int state, String errormsg, Current current) {
            submits.add(msgid + " " + state + " " + errormsg);
            System.out.println("处理状态: msgid=" + msgid + " state=" + state + " errormsg=" + errormsg);
        }
    }

    /** 路由器用它解析 IceUtil 的无端点代理. */
    class Locator extends _LocatorDisp {
        @Override
        public void findObjectById_async(AMD_Locator_findObjectById cb, Identity id, Current current) {
            cb.ice_response(adapter.find(id) == null ? null : adapter.createDirectProxy(id));
        }

        @Override
        public void findAdapterById_async(AMD_Locator_findAdapterById cb, String id, Current current) {
            cb.ice_response(null);
        }

        @Override
        public LocatorRegistryPrx getRegistry(Current current) {
            return null;
        }
    }
}
