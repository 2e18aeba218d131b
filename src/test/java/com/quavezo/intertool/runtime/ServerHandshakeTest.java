package com.quavezo.intertool.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.http.JavaHttpGatewayClient;
import com.quavezo.intertool.spi.model.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** init_cid and init_comm against a scripted HTTP gateway, through JavaHttpGatewayClient. */
class ServerHandshakeTest {
    private HttpServer server;
    /** Answers in order: "status body". */
    private final Deque<String> answers = new ArrayDeque<>();
    private final List<String> queries = new ArrayList<>();
    private final List<Long> sleeps = new ArrayList<>();
    private AtomicReference<AppConfig> config;
    private JavaHttpGatewayClient gateway;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            queries.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            String a = answers.isEmpty() ? "500 none" : answers.poll();
            byte[] body = a.substring(4).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(a.substring(0, 3)), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        config = new AtomicReference<>(new AppConfig("http://127.0.0.1:" + server.getAddress().getPort(), "gw", 2000, false, false, "",
                false, "", "", 3, "OLD"));
        gateway = new JavaHttpGatewayClient(config::get);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private boolean initCid() throws Exception {
        return ServerHandshake.initCid(gateway, ReaderCommandProcessor.CurlHeaders.chromeLike(), config, "11223344",
                () -> 1700000000L, sleeps::add, null);
    }

    private int initComm() throws Exception {
        return ServerHandshake.initComm(gateway, ReaderCommandProcessor.CurlHeaders.chromeLike(), config, "3.4",
                () -> 1700000000L, sleeps::add, null);
    }

    @Test
    void initCidStoresCidAndAidRestrictionOrRefusesAnUnknownSam() throws Exception {
        answers.add("200 msg=-4&seq=0&arg=7%3AA1B2");
        assertTrue(initCid());
        assertTrue(queries.get(0).contains("cid=3&seq=0&ts=1700000000&msg=-3&res=11223344"), queries.get(0));
        assertEquals(7, config.get().cid());
        assertEquals("A1B2", config.get().aidRestrict());

        answers.add("200 msg=-4&arg=-1");
        assertFalse(initCid());
        answers.add("200 msg=3&arg=9");
        assertFalse(initCid());
        assertEquals(7, config.get().cid());
    }

    @Test
    void initCidGivesUpAfterTwoHttpErrors() throws Exception {
        answers.add("500 down");
        answers.add("503 down");
        answers.add("200 msg=-4&arg=9");
        assertFalse(initCid());
        assertEquals(2, queries.size());
        assertEquals(List.of(1000L, 1000L), sleeps);
    }

    @Test
    void initCommMapsCmdInitToOkBusyOrVersionAndRetriesHttpErrors() throws Exception {
        answers.add("502 proxy");
        answers.add("200 msg=-3&arg=12");
        assertEquals(ServerHandshake.INIT_COMM_OK, initComm());
        assertTrue(queries.get(1).contains("msg=-2&res=3.4"), queries.get(1));

        answers.add("200 msg=-3&arg=0");
        assertEquals(ServerHandshake.INIT_COMM_BUSY, initComm());
        answers.add("200 msg=-3&arg=-35");
        assertEquals(ServerHandshake.INIT_COMM_VERSION, initComm());
        answers.add("200 msg=-3&arg=soon");
        assertEquals(ServerHandshake.INIT_COMM_VERSION, initComm());
        answers.add("200 msg=-4&arg=1");
        assertEquals(ServerHandshake.INIT_COMM_VERSION, initComm());
    }
}
