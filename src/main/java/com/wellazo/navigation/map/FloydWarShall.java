/*
 * Keeps roads in a directed adjacency map. findShortestPath gives every point number a dense
 * index, fills the dist and next tables and relaxes them through every middle point;
 * getShortestPath then follows next to spell out a route. findShortestPath must run before
 * getShortestPath, and roads added or removed later count only after the next findShortestPath.
 */
package com.wellazo.navigation.map;

import java.util.HashMap;
import java.util.List;

/**
 * 求所有点对之间的最短路径（Floyd-Warshall）
 * 点号可以是任意整数：n只是预计的点数，大于n-1的点号同样可用。
 */
public class FloydWarShall {
	
	//不可到达
	private static final int INF = Integer.MAX_VALUE / 2;
	
	//可以直接走的路，外层key是起点，内层key是终点，值是距离
	private HashMap<Integer, HashMap<Integer, Integer>> edges;
	
	//点号到表下标
	private HashMap<Integer, Integer> index;
	//表下标到点号
	private int[] ids;
	//最短距离表
	private int[][] dist;
	//最短路径上的下一个点（下标），-1为不可到达
	private int[][] next;
	
	public FloydWarShall(int n) {
		edges = new HashMap<Integer, HashMap<Integer, Integer>>(n);
	}
	
	/**
	 * 添加道路
	 * @param lxlx 1：单向路（from到to）；其他：双向路，与OptiRoute.addRoute相同
	 */
	public void addEdge(int from, int to, int dist, int lxlx) {
		putEdge(from, to, dist);
		if (lxlx != 1)
			putEdge(to, from, dist);
	}
	
	//同一点对有多条路时取最短的一条
	private void putEdge(int from, int to, int dist) {
		HashMap<Integer, Integer> ways = edges.get(from);
		if (ways == null) {
			ways = new HashMap<Integer, Integer>();
			edges.put(from, ways);
		}
		Integer old = ways.get(to);
		// Example: addEdge(3, 5, 40, 0) and then addEdge(3, 5, 25, 1) leave 3 to 5 at 25 and 5 to
		// 3 at 40.
		if (old == null || dist < old)
			ways.put(to, dist);
	}
	
	/**
	 * 删除from到to这一个方向的道路
	 */
	public void removeEdge(int from, int to) {
		HashMap<Integer, Integer> ways = edges.get(from);
		if (ways != null)
			ways.remove(to);
	}
	
	/**
	 * 计算所有点对的最短路径，点为pids加上道路的所有端点
	 */
	public void findShortestPath(List<Integer> pids) {
		// Indices are given out in first-seen order, pids first, which lets ids be filled as the
		// inverse of index.
		index = new HashMap<Integer, Integer>();
		for (Integer pid : pids)
			addIndex(pid);
		for (Integer from : edges.keySet()) {
			addIndex(from);
			for (Integer to : edges.get(from).keySet())
				addIndex(to);
		}
		int n = index.size();
		ids = new int[n];
		for (Integer pid : index.keySet())
			ids[index.get(pid)] = pid;
		
		dist = new int[n][n];
		next = new int[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				dist[i][j] = i == j ? 0 : INF;
				next[i][j] = i == j ? j : -1;
			}
		}
		for (Integer from : edges.keySet()) {
			int i = index.get(from);
			HashMap<Integer, Integer> ways = edges.get(from);
			for (Integer to : ways.keySet()) {
				int j = index.get(to);
				// Self-loops are skipped, so the diagonal stays 0.
				if (i != j) {
					dist[i][j] = ways.get(to);
					next[i][j] = j;
				}
			}
		}
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < n; i++) {
				// If i can't reach k, no path through k can help, so the whole row is skipped.
				if (dist[i][k] == INF)
					continue;
				for (int j = 0; j < n; j++) {
					// With dist[k][j] at INF the sum is at least INF and never wins; INF being
					// half of Integer.MAX_VALUE keeps such a sum within int range for distances
					// below INF.
					if (dist[i][k] + dist[k][j] < dist[i][j]) {
						dist[i][j] = dist[i][k] + dist[k][j];
						// The first hop toward j becomes the first hop toward k, which is the
						// chain getShortestPath follows.
						next[i][j] = next[i][k];
					}
				}
			}
		}
	}
	
	private void addIndex(int pid) {
		if (!index.containsKey(pid))
			index.put(pid, index.size());
	}
	
	/**
	 * 从from到to的最短路径，如"3|5|8"，包括两端的点号；from与to相同时只有一个点号。
	 * 没有道路（不可到达或点号未知）时为空串：调用方把不超过两个点的路径当作没有道路。
	 */
	public String getShortestPath(int from, int to) {
		// Checked before the index lookup, so even a point number never seen returns itself.
		if (from == to)
			return String.valueOf(from);
		Integer i = index.get(from);
		Integer j = index.get(to);
		if (i == null || j == null || next[i][j] == -1)
			return "";
		StringBuilder sb = new StringBuilder(String.valueOf(from));
		// Example: with roads 3-5 and 5-8 only, next from 3 to 8 holds the index of 5 and next
		// from 5 to 8 holds that of 8, so the walk appends 5, then 8, and stops when k reaches j.
		for (int k = i; k != j; ) {
			k = next[k][j];
			sb.append("|").append(ids[k]);
		}
		return sb.toString();
	}
}
