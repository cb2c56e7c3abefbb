/*
 * Holds one cached thread pool shared by the whole program, which creates threads on demand and
 * reuses idle ones.
 */
package com.syviren.build.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共线程池，每个通讯端口占用一个线程
 */
public class InheThreadPool {
	public static final ExecutorService threadPool = Executors.newCachedThreadPool();
}
