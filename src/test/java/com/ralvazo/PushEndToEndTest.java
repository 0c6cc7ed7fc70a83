/*
 * Runs JavaBridgeRunCall and GlacierClient end to end against a PushServer built in this JVM from
 * stubs/pushserver.properties, with a glacier2router process started from stubs/router.sh. The
 * server and router are started once and shared by every test. Tests poll client state through
 * waitFor, then check the server's recorded startPushes, heartbeat answers, jumps and submits.
 * Each test uses its own topic, so these records can be told apart.
 */
package com.ralvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.config.ErrorMessage;
import com.quarania.JavaBridgeRunCall;
import com.quarania.impl.PhpMQAcceptClientDisp;
import com.quarania.store.GlacierClientStore;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import segi.common.mq.push.client.Client.MqPushParam;
import segi.common.mq.push.client.Client.MqPushResponse;
import stub.PushServer;

/**
 * The real glacier2router (stubs/router.sh) in front of the stand-in push server, run in-process.
 */
public class PushEndToEndTest {

	private static PushServer server;
	private static Process router;

	@BeforeClass
	public static void start() throws Exception {
		server = new PushServer("stubs/pushserver.properties");
		startRouter();
	}

	@AfterClass
	public static void stop() {
		router.destroy();
		server.communicator.destroy();
	}

	private static void startRouter() throws Exception {
		router = new ProcessBuilder("bash", "stubs/router.sh").redirectErrorStream(true)
				.redirectOutput(new File("target/router.log")).start();
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", 4064)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 200 ms for up to 90 s. An assertion thrown inside the condition propagates
		// at once, so conditions that assert fail immediately rather than timing out.
		long deadline = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	/**
	 * The server records a startPush only after its token check passes, so this counts successful
	 * subscriptions per topic.
	 */
	private static int startPushes(String topic) {
		return (int) server.startPushes.stream().filter(p -> topic.equals(p.getTopic())).count();
	}

	@Test
	public void bridgeGetsPushedMessagesInOrder() throws Exception {
		JavaBridgeRunCall call = new JavaBridgeRunCall();
		call.init("a,b", "bridge");
		// PushServer.push finds no subscriber until startPush has stored the topic, so pushing
		// waits for the stored client's code to become "0".
		waitFor(() -> "0".equals(GlacierClientStore.get("bridge").getResponse().getCode()));
		assertEquals("0", server.push("bridge", "first").getCode());
		assertEquals("0", server.push("bridge", "second").getCode());
		assertEquals("first", call.getMessage());
		assertEquals("second", call.getMessage());
		// Both messages were taken in push order, so a third call finds nothing and gives null.
		assertNull(call.getMessage());
	}

	@Test
	public void concurrentInitsOfOneBasecodeShareOneClient() throws Exception {
		JavaBridgeRunCall[] calls = new JavaBridgeRunCall[8];
		Thread[] threads = new Thread[calls.length];
		// The latch releases all eight threads together, so their init calls for the same basecode
		// race each other.
		CountDownLatch go = new CountDownLatch(1);
		for (int i = 0; i < calls.length; i++) {
			JavaBridgeRunCall call = calls[i] = new JavaBridgeRunCall();
			threads[i] = new Thread(() -> {
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				call.init("a", "shared");
			});
			threads[i].start();
		}
		go.countDown();
		for (Thread thread : threads) {
			thread.join();
		}
		waitFor(() -> "0".equals(GlacierClientStore.get("shared").getResponse().getCode()));
		// Each push reaches the topic's one subscriber and is read back through a different
		// JavaBridgeRunCall. Together with the single startPush counted below, this shows that all
		// eight calls share one client and queue.
		for (JavaBridgeRunCall call : calls) {
			server.push("shared", "m");
			assertEquals("m", call.getMessage());
		}
		assertEquals(1, startPushes("shared"));
	}

	@Test
	public void startAndSubmit() throws Exception {
		GlacierClient gc = new GlacierClient("iceglacier2.properties",
				new PhpMQAcceptClientDisp(new ArrayBlockingQueue<>(10)), "a,b", "start");
		// Right after construction the response still holds the client-never-started message,
		// before the connection has been made.
		assertEquals("客户端还未启动过", gc.getResponse().getMessage());
		waitFor(() -> "0".equals(gc.getResponse().getCode()));
		MqPushParam param = server.startPushes.stream().filter(p -> "start".equals(p.getTopic())).findFirst().get();
		assertEquals("a,b", param.getTag());
		assertEquals("3.2", param.getClientversion());
		// startPush appends to startPushes and heartbeatAnswers one after the other, so param's
		// index finds the client's answer to the server's jump call.
		assertEquals(Integer.valueOf(0), server.heartbeatAnswers.get(server.startPushes.indexOf(param)));

		// State 1 arrives as "msg-1 1 ": msgid, state and an empty errormsg joined by spaces.
		gc.msgSubmit("msg-1", 1, "");
		assertTrue(server.submits.contains("msg-1 1 "));
		try {
			// State 3 is refused on the client side, so the server still holds a single submit
			// afterwards.
			gc.msgSubmit("msg-2", 3, "");
			fail("state 3 was sent");
		} catch (RuntimeException e) {
			assertEquals("传入的状态码不对,只能是(1成功,2失败)", e.getMessage());
		}
		assertEquals(1, server.submits.size());
		gc.close();
	}

	@Test
	public void wrongPasswordReportsGetToken() throws Exception {
		File settings = new File("target/wrong-password.properties");
		String text = new String(Files.readAllBytes(Paths.get("iceglacier2.properties")), "UTF-8");
		// Only token.password changes, and the server's getToken answers a mismatch with an empty
		// string, which should surface as a GET_TOKEN message.
		Files.write(settings.toPath(), text.replaceAll("token.password=.*", "token.password=wrong").getBytes("UTF-8"));
		GlacierClient gc = new GlacierClient(settings.getPath(),
				new PhpMQAcceptClientDisp(new ArrayBlockingQueue<>(10)), "a,b", "wrong");
		waitFor(() -> gc.getResponse().getMessage().startsWith(ErrorMessage.GET_TOKEN));
		assertEquals("-1", gc.getResponse().getCode());
		// The client blocks as its message says, instead of dropping the session after 30 s and retrying.
		long end = System.currentTimeMillis() + 34000;
		while (System.currentTimeMillis() < end) {
			assertTrue(gc.getResponse().getMessage().startsWith(ErrorMessage.GET_TOKEN));
			Thread.sleep(200);
		}
		// No token was ever issued, so no startPush for this topic could be recorded.
		assertEquals(0, startPushes("wrong"));
		gc.close();
	}

	@Test
	public void reconnectsAfterRouterRestartKeepsHeartbeatThenCloses() throws Exception {
		ArrayBlockingQueue<MqPushResponse> queue = new ArrayBlockingQueue<>(10);
		GlacierClient gc = new GlacierClient("iceglacier2.properties", new PhpMQAcceptClientDisp(queue), "a,b", "reconnect");
		waitFor(() -> "0".equals(gc.getResponse().getCode()));
		// Killing the router ends the session. The client must report -1, then subscribe again
		// once a new router is up, which makes two startPush calls for this topic.
		router.destroy();
		router.waitFor();
		waitFor(() -> "-1".equals(gc.getResponse().getCode()));
		startRouter();
		waitFor(() -> "0".equals(gc.getResponse().getCode()));
		assertEquals(2, startPushes("reconnect"));
		assertEquals("0", server.push("reconnect", "again").getCode());
		assertEquals("again", queue.poll().getData());

		// 60 s after the first start only the new session's heartbeat reports.
		waitFor(() -> {
			assertEquals("0", gc.getResponse().getCode());
			return gc.getResponse().getMessage().startsWith("60秒一次心跳检测为正常");
		});
		assertTrue(server.jumps.get() > 0);

		gc.close();
		// After close, the message must say that no reconnect follows because the disconnect was
		// requested, and the startPush count must stay at 2.
		waitFor(() -> "不执行重连,因为是主动断开的.".equals(gc.getResponse().getMessage()));
		assertEquals(2, startPushes("reconnect"));
	}
}
