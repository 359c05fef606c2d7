package com.hp.hpl.ccs.jobserver;

import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ACStatus;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.ccs.service.IFeedService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the job server: the Spring context with the job schedule, and the manual requests that
 * fill the queues of job/data.
 */
public class JobServer {
    private static Log log = LogFactory.getLog(JobServer.class);

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(
                new String[] { "applicationContext.xml" }, false);
        ctx.getEnvironment().setActiveProfiles("scheduler");
        ctx.refresh();
        ctx.registerShutdownHook();
        start(ctx, ConfigProperties.getInstance().getInt("jobserver.manual.port", 8089));
    }

    /**
     * Serves the manual requests on 127.0.0.1:port.
     */
    public static HttpServer start(final ApplicationContext ctx, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String reply;
                try {
                    reply = answer(ctx, exchange.getRequestURI().getPath(),
                            exchange.getRequestURI().getQuery());
                    if (reply == null) {
                        status = 404;
                        reply = "unknown request";
                    }
                } catch (Exception e) {
                    log.error(":::[JobServer]request " + exchange.getRequestURI() + " failed", e);
                    status = 500;
                    reply = String.valueOf(e.getMessage());
                }
                byte[] body = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        log.info(">>>[JobServer]manual requests on port " + server.getAddress().getPort() + "<<<");
        return server;
    }

    @SuppressWarnings("unchecked")
    static String answer(ApplicationContext ctx, String path, String query) {
        String ids = null;
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("ids=")) {
                    ids = param.substring(4);
                }
            }
        }
        if (path.equals("/manual/feeds")) {
            List<FeedInfo> feeds = ((IFeedService) ctx.getBean("feedService")).findByIds(toIds(ids));
            ManualJobData.addMiscFeeds2Queue(feeds);
            return "queued " + feeds.size();
        }
        if (path.equals("/manual/feedItems")) {
            ACStatus.getInstance().addPendingCustomFeedItem(ids);
            return "queued " + toIds(ids).size();
        }
        if (path.startsWith("/manual/tasks/")) {
            List<Long> taskIds = toIds(ids);
            List<TaskInfo> tasks = taskIds.isEmpty() ? new ArrayList<TaskInfo>()
                    : ((DAO) ctx.getBean("dao")).getList(TaskInfo.class,
                            new Criterion[] { Restrictions.in("taskId", taskIds) });
            String type = path.substring("/manual/tasks/".length());
            if (type.equals("pdf")) {
                ManualJobData.addMiscPdfTask2Queue(tasks);
            } else if (type.equals("html")) {
                ManualJobData.addMiscHtmlTask2Queue(tasks);
            } else if (type.equals("mobile")) {
                ManualJobData.addMiscMobileTask2Queue(tasks);
            } else if (type.equals("inboundpdf")) {
                ManualJobData.addMiscManualInboundpdfTask2Queue(tasks);
            } else {
                return null;
            }
            return "queued " + tasks.size();
        }
        if (path.equals("/tasks/pdf")) {
            return ManualJobData.popPdfTaskIds();
        }
        if (path.equals("/tasks/html")) {
            return ManualJobData.popHtmlTaskIds();
        }
        if (path.equals("/tasks/mobile")) {
            return ManualJobData.popMobileTaskIds();
        }
        if (path.equals("/tasks/inboundpdf")) {
            return ManualJobData.popManualInboundpdfTaskIds();
        }
        return null;
    }

    private static List<Long> toIds(String ids) {
        List<Long> list = new ArrayList<Long>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (id.trim().length() > 0) {
                    list.add(Long.valueOf(id.trim()));
                }
            }
        }
        return list;
    }
}
