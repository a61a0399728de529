package com.lanletro.kube;

import com.lanletro.event.Event;
import com.lanletro.event.EventServer;
import com.lanletro.kube.builder.ControllerBuilder;
import com.lanletro.kube.builder.ControllerManagerBuilder;
import com.lanletro.kube.controller.ControllerManager;
import com.lanletro.kube.informer.SharedInformerFactory;
import com.lanletro.kube.scanner.FromInner;
import com.lanletro.load.Scanner;
import com.anysoft.util.Factory;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;
import com.anysoft.util.XmlElementProperties;

import io.kubernetes.client.extended.controller.Controller;
import io.kubernetes.client.extended.controller.LeaderElectingController;
import io.kubernetes.client.extended.leaderelection.LeaderElectionConfig;
import io.kubernetes.client.extended.leaderelection.LeaderElector;
import io.kubernetes.client.extended.leaderelection.resourcelock.EndpointsLock;
import io.kubernetes.client.openapi.ApiClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Builds one controller manager from the handlers the scanner found. Leader election over an
 * Endpoints lock ensures only the lock holder runs the controllers.
 */
public class KubeController extends EventServer.Abstract implements Scanner.Listener<KubeHandler>{
	protected static final Logger LOG = LoggerFactory.getLogger(KubeController.class);

	/**
     * 默认的 kube 配置文件
     */
    private String config = "/apps/lanletro/.kube/config";
    
    /**
     * 默认的 锁资源的命名空间
     */
    private String lockNamespace = "nest-system";
    
    /**
     * 默认的 锁资源名称
     */
    private String lockName = "nest-controller-lock";
    
    /**
     * api client
     */
    private ApiClient apiClient = null;

    /**
     * 处理器列表
     */
    private List<KubeHandler> handlers = new ArrayList<>();
    
    /**
     * 扫描器
     */
    private Scanner<KubeHandler> scanner = null;
    
    protected ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(10);
    
    protected ScheduledFuture<?> future = null;
    
    protected LeaderElector leaderElector = null;
    
	@Override
	public void configure(Element e, Properties p) {
		Properties props = new XmlElementProperties(e,p);
		// Plain properties are read first so config and lock settings are in place before handlers
		// are scanned.
		configure(props);
		
		Factory<Scanner<KubeHandler>> f = new Factory<Scanner<KubeHandler>>();
		try {
			// If the configured scanner cannot be created, FromInner is used instead.
			scanner = f.newInstance(e, p, "scanner","com.lanletro.kube.scanner.FromInner");
		}catch (Exception ex){
			LOG.error("Can not create handler scanner,using default:com.lanletro.kube.scanner.FromInner");
			scanner = new FromInner();
			scanner.configure(e, p);
		}
		
		if (scanner != null){
			// Scanning calls found() for each handler. Only handlers collected before start() get
			// a controller.
			scanner.scan(this);
		}
	}

	@Override
	public void configure(Properties p) {
		super.configure(p);

		config = PropertiesConstants.getString(p, "config", config, true);
		
		lockName = PropertiesConstants.getString(p, "lock.name", lockName, true);
		lockNamespace = PropertiesConstants.getString(p, "lock.namespace", lockNamespace, true);
		
	}

	/**
	 * 对apiClient进行定制
	 * @param apiClient
	 */
	protected void onApiClientCustomize(ApiClient apiClient){
		// readTimeout == 0 则读操作会一直等待下去(用于watch)
		apiClient.setReadTimeout(0);
	}
	
	public void start() {
		LOG.info("Start kube controller...");

		try {
			// get api client from config file
			apiClient = KubeApiClients.getClientFromConfig(config,true);
			
			// 对apiClient进行定制
			if (apiClient != null) {
				// Customized before registration, so every caller of the DEFAULT client gets the
				// unlimited read timeout that watches need.
				onApiClientCustomize(apiClient);
				KubeApiClients.registryClient(KubeApiClients.DEFAULT,
						apiClient);
			}

			// create SharedInformerFactory
			// sharedInformerFactory: apiClient = 1:1
			SharedInformerFactory informerFactory = new SharedInformerFactory(
					apiClient);

			// create controller manager builder
			ControllerManagerBuilder builder = ControllerBuilder
					.controllerManagerBuilder(informerFactory);

			// add controller(SharedIndexInformer) to controller manager
			for (KubeHandler handler:handlers) {
				Controller controller = handler.build(informerFactory, apiClient);
				// Handlers that return no controller are left out of the manager.
				if (controller != null) {
					builder.addController(controller);
				}
			}

			// build controller manager
			// controller manager : sharedInformerFactory = 1:1
			ControllerManager controllerManager = builder.build();

			// 新建用于leader选举的 EndpointsLock
			EndpointsLock lock = new EndpointsLock(lockNamespace, lockName, UUID.randomUUID().toString(), apiClient);

			// 在多个实例中指示谁能获取锁的配置
			LeaderElectionConfig leaderElectionConfig =
				new LeaderElectionConfig(
						// 锁对象
                		lock,
	                    Duration.ofMillis(10000),
	                    Duration.ofMillis(8000),
	                    Duration.ofMillis(5000)
	                );
			
			// create leader election controller
			// leaderElectionController : controllerManager = 1:1
			leaderElector = new LeaderElector(leaderElectionConfig);
			LeaderElectingController leaderElectingController = new LeaderElectingController(leaderElector, controllerManager);

			// The lock uses a random identity per start so each instance competes separately. The
			// lease is 10 s, the renew deadline 8 s (it must stay below the lease) and the retry
			// period 5 s. run() returns after leadership is lost, and the next attempt starts 60 s
			// later; the first attempt starts after 1 s. If run() throws, the executor suppresses
			// all later runs. A stopped executor is replaced so the controller can start again.
			if (exec.isShutdown()) {
				exec = new ScheduledThreadPoolExecutor(10);
			}
			future = exec.scheduleWithFixedDelay(
					() -> {
		                // 启动控制器
		                leaderElectingController.run();
					},
					1000,
					60000,
					TimeUnit.MILLISECONDS);			
			LOG.info("Successfully started kube controller.");
		}catch (Exception ex){
			LOG.error("Failed to start kube controller.");
			LOG.error(ExceptionUtils.getStackTrace(ex));
		}
	}

	public void stop() {
		LOG.info("Stop kube controller...");

		if (future != null) {
			// Interrupts a run() in progress and stops further scheduled runs.
			future.cancel(true);
		}
		if (leaderElector != null) {
			// Ends the leader election and gives up the lease if this instance holds it.
			leaderElector.close();
		}
		exec.shutdown();
	}

	public void join(long millis) {
		if (future != null) {
			try {
				// Waits until stop() cancels the runs, or for up to millis when millis > 0. An
				// interrupt ends the wait silently.
				if (millis > 0) {
					future.get(millis, TimeUnit.MILLISECONDS);
				} else {
					future.get();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Events are ignored.
	 */
	public void handle(Event event, long timestamp) {
		
	}

	/*
	 * Kube Handler Scanner
	 */
	public Object begin(String scannerId) {
		return this;
	}

	public void found(Object cookie, KubeHandler data) {
		// Handlers with an empty id are dropped.
		if (data.isOk()){
			handlers.add(data);
		}
	}

	public void end(Object cookie, String scannerId) {
	}
}
