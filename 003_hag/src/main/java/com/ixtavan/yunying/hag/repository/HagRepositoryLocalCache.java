/*
 * Keeps an in-process copy of roles and resources read through read-only DAOs. For each resource,
 * it also pushes the list of entities holding that resource into a StoreRepository, so that later
 * checks need no database call. Startup runs on its own thread: it builds a Curator ZooKeeper
 * client, prepares a client report, watches the children of the configured path, loads everything
 * once, then registers an ephemeral node describing this client. Each child added or updated under
 * that path carries properties text naming an app, a role or resource, and a change type. The
 * listener applies that change to the caches with retries and rewrites the report node. Which apps
 * are kept depends on loadAll, the own app name and the includes list.
 */
package com.ixtavan.yunying.hag.repository;

import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.dal.bo.admin.ClientInfo;
import com.ixtavan.yunying.hag.dal.dao.EntityReadonlyDao;
import com.ixtavan.yunying.hag.dal.dao.EntityResourceMapReadonlyDao;
import com.ixtavan.yunying.hag.dal.dao.ResourceReadonlyDao;
import com.ixtavan.yunying.hag.dal.dao.RoleReadonlyDao;
import com.mashape.unirest.http.Unirest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Declared abstract, so it is used through a subclass bean. The two protected maps below are the
 * shared state that both the startup load and the ZooKeeper listener write into.
 */
public abstract class HagRepositoryLocalCache {

    protected Logger logger = LoggerFactory.getLogger(HagRepositoryLocalCache.class);

    // 本地缓存全部角色
    protected Map<String, Role> rolesByName = new ConcurrentHashMap<>();
    // 本地缓存全部权限
    protected Map<String, Resource> resourcesByName = new ConcurrentHashMap<>();

    @Autowired
    private EntityReadonlyDao entityDao;

    @Autowired
    private RoleReadonlyDao roleDao;

    @Autowired
    private ResourceReadonlyDao resourceDao;

    @Autowired
    private EntityResourceMapReadonlyDao entityResourceMapDao;

    @Autowired
    @Qualifier("repository")
    private StoreRepository storeRepository;

    /**
     * When true, every role and resource is loaded and every change event is applied whatever its
     * app. When false, only this app and the apps in includes are kept.
     */
    @Value("${hag.load_all:false}")
    protected boolean loadAll;

    /**
     * Apps whose roles and resources are loaded in addition to app when loadAll is false; without
     * the property, the array holds the single entry none.
     */
    @Value("${hag.inclues:none}")
    protected String[] includes;

    @Value("${hag.app}")
    private String app;

    @Value("${hag.zookeeper.servers}")
    private String servers;

    @Value("${hag.zk.timeout:15000}")
    private int sessionTimeout;

    @Value("${hag.zk.prefix}")
    private String prefix;

    /**
     * ZooKeeper node whose children carry change events; its parent plus /client is where the
     * per-client report nodes are created.
     */
    @Value("${hag.zk.path}")
    private String path;

    /**
     * Authorization is added to the Curator client only when both scheme and auth are non-blank;
     * both default to null.
     */
    @Value("${hag.zk.scheme:#{null}}")
    private String scheme;

    @Value("${hag.zk.auth:#{null}}")
    private String auth;

    /**
     * 加载实体权限映射时每个权限的最大尝试次数
     */
    @Value("${hag.max_retry:5}")
    private int maxRetry = 5;
    
    /**
     * Built once in initClientInfoReportor and reused for the ephemeral create and for every later
     * setData from the listener.
     */
    private String clientPath;

    private CuratorFramework client;

    private PathChildrenCache childrenCache;
    
    /**
     * Set form of includes for membership tests in the change handlers; initIncludes must fill it
     * before any event is handled.
     */
    private Set<String> includeSet;

    /**
     * Single report object, mutated by registration and by the listener and serialized to JSON at
     * clientPath each time.
     */
    private final ClientInfo clientInfo = new ClientInfo();

    private Thread initThread;

    /**
     * A del event removes the role whatever its app. Any other type reloads the role by name from
     * the database, but only when the event's app is this app, loadAll is on, or the app is
     * included. DAO exceptions propagate so the listener can retry the event.
     */
    private void processRoleChange(String app, String role, String type) throws Exception {
        if ("del".equals(type)) {
            rolesByName.remove(role);
        } else {
            // role add/edit/restore
            if (getApp().equals(app) || loadAll || (includes != null && includeSet.contains(app))) {
                rolesByName.put(role, roleDao.getByName(role));
            }
        }
    }

    /**
     * The resource is fetched before the switch, so even a del event queries the database. For
     * add, edit and restore, a null result means the resource no longer exists and nothing is
     * cached. Otherwise it is cached and its entity mapping is rebuilt in the store repository.
     * Any other type has no effect.
     */
    private void processResourceChange(String app, String resource, String type) throws Exception {
        Resource loadedResource = resourceDao.getByName(resource);
        switch (type) {
            case "del":
                resourcesByName.remove(resource);
                break;
            case "add":
            case "edit":
            case "restore":
                // resource add/edit/restore, unless it was deleted meanwhile
                if (loadedResource != null
                        && (loadAll || getApp().equals(app) || (includes != null && includeSet.contains(app)))) {
                    resourcesByName.put(resource, loadedResource);
                    paddingEntityResourceMap(Arrays.asList(loadedResource));
                }
                break;
        }
    }

    /**
     * Full reload in a fixed order: roles, then resources, then the entity map for exactly the
     * resources just loaded. Any exception is logged and swallowed, so startup goes on to
     * registration with whatever had been loaded by then.
     */
    private synchronized void padding() {
        try {
            logger.info("Padding roles start.");
            paddingRoles();
            logger.info("Padding roles end.");
            logger.info("Padding resources start...");
            List<Resource> resources = paddingResources();
            logger.info("Padding resources end...");
            logger.info("Padding entity resource map start...");
            paddingEntityResourceMap(resources);
            logger.info("Padding entity resource map end...");
        } catch (Exception e) {
            logger.error("Error while padding", e);
        }
    }

    /**
     * Builds the new map aside and only then clears and refills the shared map, so readers can see
     * an empty or partial map only between clear and putAll. Roles with the same name keep the
     * last one in list order.
     */
    private synchronized void paddingRoles() throws Exception {
        logger.info("padding roles...");
        List<Role> roles = null;
        if (loadAll) {
            roles = roleDao.list();
        } else {
            roles = roleDao.getByApp(getApp());
            if (includes != null) {
                for (String app : includes) {
                    // addAll changes the list returned by the DAO, so that list must be
                    // modifiable.
                    roles.addAll(roleDao.getByApp(app));
                }
            }
        }
        logger.info("All roles supported: {}", roles);
        Map<String, Role> rolesByName = new HashMap<>();
        for (Role role : roles) {
            rolesByName.put(role.getName(), role);
        }
        logger.info("Clear old data");
        this.rolesByName.clear();
        logger.info("Clear old data finish.");
        logger.info("Put new data.");
        this.rolesByName.putAll(rolesByName);
        logger.info("Padding roles finished.");
    }

    /**
     * Same pattern as paddingRoles. It returns the full list, duplicates by name included, which
     * paddingEntityResourceMap then processes one resource at a time.
     */
    private synchronized List<Resource> paddingResources() throws Exception {
        logger.info("padding resources...");
        List<Resource> resources = null;
        if (loadAll) {
            resources = resourceDao.list();
        } else {
            resources = resourceDao.getByApp(getApp());
            if (includes != null) {
                for (String app : includes) {
                    resources.addAll(resourceDao.getByApp(app));
                }
            }
        }
        logger.info("Resources size {}, detail {}", resources.size(), resources);
        Map<String, Resource> resourcesByName = new HashMap<>();
        for (Resource resource : resources) {
            resourcesByName.put(resource.getName(), resource);
        }
        this.resourcesByName.clear();
        this.resourcesByName.putAll(resourcesByName);
        return resources;
    }
    
    /**
     * For each resource, fetches the entities holding it and hands them to the store repository,
     * which replaces that resource's mapping as a whole. Each resource gets up to maxRetry
     * attempts, with a random pause of 0 to 999 ms after each failure. If every attempt fails, an
     * exception is thrown and the remaining resources are skipped. With maxRetry 5 and a resource
     * that always fails, it sleeps five times and then throws. With maxRetry 0 the loop never
     * runs, success stays true, and nothing is stored.
     */
    private synchronized void paddingEntityResourceMap(List<Resource> resources) throws Exception {
        logger.info("All resources {}", resources);
        for (Resource resource : resources) {
            boolean success = true;
            for (int i = 0; i < maxRetry; i++) {
                // Reset on every attempt so that an earlier failure does not leave the flag false
                // after a retry succeeds.
                success = true;
                try {
                    logger.info("Resource {} is under processing", resource);
                    List<Entity> entities = entityDao.getEntitiesHavingResource(resource.getName());
                    logger.info("Resource {} has entities size {}", resource, entities.size());
                    if (logger.isDebugEnabled()) {
                        logger.info("Resource {} has entities  {}", resource, entities);
                    }

                    logger.info("Store entity resource map into store repository");
                    getStoreRepository().replaceEntityResourceMap(entities, resource.getName());
                } catch (Exception e) {
                    logger.warn("Error while padding entity resource map after {} retries, will retry until {}, errMsg{}",
                            i, maxRetry, e.getMessage());
                    // random sleep up to 1 second.
                    try {
                        TimeUnit.MILLISECONDS.sleep(new Random().nextInt(1000));
                    } catch (Exception ex) {
                        // ignore
                    }
                    success = false;
                }
                if (success) {
                    break;
                }
            }
            if (!success) {
                throw new Exception("Error while try to padding entity resource map");
            }
        }
    }

    private void initIncludes() {
        if (includes != null) {
            includeSet = new HashSet<>(Arrays.asList(includes));
        } else {
            includeSet = new HashSet<>();
        }
    }
    
    /**
     * Failed ZooKeeper operations are retried up to 3 times with exponential backoff starting at
     * 1000 ms. start() must run before the children cache and registration use the client.
     */
    private void initCuratorClient() {
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(servers).sessionTimeoutMs(sessionTimeout).retryPolicy(retryPolicy);
        if (StringUtils.isNotBlank(auth) && StringUtils.isNotBlank(scheme)) {
            builder = builder.authorization(scheme, auth.getBytes());
        }
        client = builder.build();
        client.start();
    }
    
    /**
     * Identifies this process as host name and address joined by an underscore. If the local-host
     * lookup fails, ip stays empty and the node name begins with the dot.
     */
    private void initClientInfoReportor() {
        String ip = "";
        try {
            InetAddress address = InetAddress.getLocalHost();
            ip = address.getHostName() + "_" + address.getHostAddress();
        } catch (Exception e) {
            logger.warn("Can't get client ip address", e);
        }
        // Replaces the last path segment with client/<ip>.<millis>; for example path /a/b gives
        // /a/client/<ip>.<millis>. The millisecond suffix gives distinct names to processes
        // started at different times on the same host.
        clientPath = path.substring(0, path.lastIndexOf("/")) + "/client/" + ip + "." + System.currentTimeMillis();
        clientInfo.setIp(ip);
        clientInfo.setLastTrigger(new Date());
        clientInfo.setApp(app);
        clientInfo.setInclude(includeSet);
        clientInfo.setLoadAll(loadAll);
        clientInfo.setStoreRepository(storeRepository.getClass().getSimpleName());
    }
    
    /**
     * BUILD_INITIAL_CACHE loads existing children before start returns, and the listener is
     * attached after that. Children present at startup therefore raise no events here; only later
     * adds and updates do. The true argument caches node data, which the handler reads from each
     * event.
     */
    private void initZkListener() {
        childrenCache = new PathChildrenCache(client, path, true);
        try {
            childrenCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            logger.error("Error while try to start childrenCache", e);
        }
        childrenCache.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                switch (event.getType()) {
                    case CHILD_ADDED:
                    case CHILD_UPDATED:
                        logger.info("[hag client] trigger data path {}, data {}", event.getData().getPath(),
                                new String(event.getData().getData()));
                        // Bytes are decoded with the platform default charset and parsed as Java
                        // properties; blank data is skipped.
                        String newValue = new String(event.getData().getData());
                        if (StringUtils.isNotBlank(newValue)) {
                            Properties properties = new Properties();
                            try {
                                properties.load(new ByteArrayInputStream(newValue.getBytes()));
                                // If both role and resource are set, only the role is processed.
                                // If neither is set, the first attempt succeeds with nothing
                                // changed.
                                String app = properties.getProperty("app");
                                String role = properties.getProperty("role");
                                String resource = properties.getProperty("resource");
                                String type = properties.getProperty("type");
                                boolean success = false;
                                // Up to maxRetry attempts, with a random pause under one second
                                // after each failure. After the last failure the event is dropped,
                                // but the report below is still written.
                                for (int i = 0; !success && i < maxRetry; i++) {
                                    try {
                                        if (StringUtils.isNotBlank(role)) {
                                            processRoleChange(app, role, type);
                                        } else if (StringUtils.isNotBlank(resource)) {
                                            processResourceChange(app, resource, type);
                                        }
                                        success = true;
                                    } catch (Exception e) {
                                        success = false;
                                        logger.warn("Error while try to update local cache after {} retries, " +
                                                "will retry until {}", 
                                                i, maxRetry, e);
                                        try {
                                            Thread.sleep(new Random().nextInt(1000));
                                        } catch (Exception e1) {
                                            // ignore.
                                        }
                                    }
                                }
                                // The report reflects the cache contents after the change and is
                                // written to clientPath in the background.
                                clientInfo.setRoles(rolesByName.keySet());
                                clientInfo.setResource(resourcesByName.keySet());
                                clientInfo.setLastTrigger(new Date());
                                clientInfo.setTriggerType(properties.toString());
                                client.setData().inBackground().forPath(clientPath,
                                        new ObjectMapper().writeValueAsBytes(clientInfo));
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        
    }
    
    /**
     * Runs after padding, so the role and resource names sent reflect the initial load. The node
     * is created ephemeral, with parents if absent, and goes away when the ZooKeeper session ends.
     */
    private void registClientInfo() {
        clientInfo.setRoles(rolesByName.keySet());
        clientInfo.setResource(resourcesByName.keySet());
        // regist client info
        try {
            client.create().creatingParentsIfNeeded()
                    .withMode(CreateMode.EPHEMERAL).inBackground().forPath(clientPath,
                            new ObjectMapper().writeValueAsBytes(clientInfo));
        } catch (Exception e) {
            logger.error("Error while try to regiest to zookeeper");
        }
    }
    
    /**
     * Lets Unirest convert request and response bodies with Jackson; checked IOExceptions are
     * rethrown as RuntimeException.
     */
    private void initObjectMapper() {
        Unirest.setObjectMapper(new com.mashape.unirest.http.ObjectMapper() {
            private final ObjectMapper objectMapper = new ObjectMapper();

            @Override
            public String writeValue(Object value) {
                try {
                    return objectMapper.writeValueAsString(value);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public <T> T readValue(String value, Class<T> valueType) {
                try {
                    return objectMapper.readValue(value, valueType);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Returns at once; all setup runs on a background thread in the order shown. includeSet must
     * exist before events are handled, the client before the listener, and clientPath before
     * registration. An exception escaping a step stops the later steps and is only logged by the
     * handler.
     */
    @PostConstruct
    public void init() throws Exception {
        initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                initIncludes();
                initCuratorClient();
                initClientInfoReportor();
                initZkListener();
                padding();
                registClientInfo();
                initObjectMapper();
            }
        }, "Hag client init thread.");
        initThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("UncaughtExceptionHapper", e);
            }
        });
        initThread.start();
    }

    /**
     * The null checks cover shutdown before the init thread has created these objects. Closing the
     * client ends the session, which removes the ephemeral report node.
     */
    @PreDestroy
    public void clear() throws IOException {
        if (childrenCache != null) {
            childrenCache.close();
        }
        if (client != null) {
            client.close();
        }
    }

    public Map<String, Resource> getResourcesByName() {
        return resourcesByName;
    }

    /**
     * Replaces the map reference, so later loads and change events write into the map given here.
     */
    public void setResourcesByName(Map<String, Resource> resourcesByName) {
        this.resourcesByName = resourcesByName;
    }

    public EntityReadonlyDao getEntityDao() {
        return entityDao;
    }

    public void setEntityDao(EntityReadonlyDao entityDao) {
        this.entityDao = entityDao;
    }

    public RoleReadonlyDao getRoleDao() {
        return roleDao;
    }

    public void setRoleDao(RoleReadonlyDao roleDao) {
        this.roleDao = roleDao;
    }

    public ResourceReadonlyDao getResourceDao() {
        return resourceDao;
    }

    public void setResourceDao(ResourceReadonlyDao resourceDao) {
        this.resourceDao = resourceDao;
    }

    public EntityResourceMapReadonlyDao getEntityResourceMapDao() {
        return entityResourceMapDao;
    }

    public void setEntityResourceMapDao(EntityResourceMapReadonlyDao entityResourceMapDao) {
        this.entityResourceMapDao = entityResourceMapDao;
    }

    public StoreRepository getStoreRepository() {
        return storeRepository;
    }

    public void setStoreRepository(StoreRepository storeRepository) {
        this.storeRepository = storeRepository;
    }

    public String getApp() {
        return app;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    
    public void setApp(String app) {
        this.app = app;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
    
}
