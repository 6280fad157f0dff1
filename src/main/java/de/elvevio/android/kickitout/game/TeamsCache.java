package de.elvevio.android.kickitout.game;

import android.content.Context;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Manages team data that is used frequently but does not change often.
 * This data is stored on the phone's filesystem to speed up the game.
 */
public class TeamsCache {

	/**
	 * Time to live for a cached other team's data (in minutes)
	 */
	public static final int OTHERTEAM_CACHE_TTL_MIN = 9;
	/**
	 * Delay until fetch of team data
	 */
	public static final int TEAMSINFO_CACHE_LOAD_DELAY_MS = 2000;

	/**
	 * Extension for cache files
	 */
	public static final String TEAMCACHE_FILE_EXT = ".ct";

	private static final String LOG_TAG = "KiO/TeamsCache";

	private static TeamsCache instance = null;

	private ScheduledExecutorService executorService;

	private final Context context;

	private Queue<Long> otherTeamUpdateSet = new ConcurrentLinkedQueue<Long>();
	private static final int UPDATE_CHUNK_SIZE = 20;
	
	/**
	 * A single background thread, so update runs never overlap one another.
	 */
	private TeamsCache(Context context) {
		this.context=context;

		Log.d(LOG_TAG, "initializing TeamsCache");

		// create an executor service
		executorService = Executors
			  .newSingleThreadScheduledExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
				  Thread thread = new Thread(r);
				  thread.setName("teamsCache");
				  thread.setPriority(Thread.MIN_PRIORITY);
				  return thread;
				}
			  });
	}

	public static TeamsCache getInstance() {
		if (instance == null)
			init();

		return instance;
	}

	private static void init() {
		instance=new TeamsCache(KickItOutApplication.getInstance().getContext());
	}

	/**
	 * Retrieve cached team data. NULL if not cached.
	 * If team data is older than {@link #OTHERTEAM_CACHE_TTL_MIN} minutes the old cache
	 * is still returned, in addition an update is triggered.
	 * @param teamId
	 * @return
	 */
	public Team getCachedTeam(long teamId) {
		
		String cachedTeamFilename = teamId+TEAMCACHE_FILE_EXT;
		File cachedTeamFile = new File(context.getCacheDir(), cachedTeamFilename);
		// A stale file is still returned. Past the 9-minute TTL (540000 ms since the last write)
		// the id is only queued for a background refresh.
		if(cachedTeamFile.exists() && cachedTeamFile.canRead()) {
			
			// check age of entry, if too old, add it to cache for an update
			if(cachedTeamFile.lastModified()+OTHERTEAM_CACHE_TTL_MIN*60*1000<System.currentTimeMillis()) {
				putTeamInfoIntoCacheLater(teamId);
			}
			
			try {
				Map<String, String> tp = new HashMap<String, String>();
				Team c = new Team(tp);
				BufferedReader bis = new BufferedReader(new FileReader(cachedTeamFile),1024);
				int i=0;
				// Line i of the file is the value for serialization key i. Reading stops at end of
				// file or after the last key, so extra lines are ignored and a short file leaves
				// later keys unset.
				while(bis.ready()) {
					String val = bis.readLine();
					tp.put(c.getSerializationKeys()[i], val);
					if(++i>=c.getSerializationKeys().length)
						break;
				}
				bis.close();
				return c;
			} catch (IOException e) {Log.w(LOG_TAG,"exception",e);}	
		}
		return null;
	}
	
	/**
	 * return true when entry exists and is up to date
	 * @param teamId
	 * @return
	 */
	private boolean isValid(long teamId) {
		String cachedTeamFilename = teamId+TEAMCACHE_FILE_EXT;
		File cachedTeamFile = new File(context.getCacheDir(), cachedTeamFilename);
		if(cachedTeamFile.exists() && cachedTeamFile.canRead()) {
			// check if up to date
			if(cachedTeamFile.lastModified()+OTHERTEAM_CACHE_TTL_MIN*60*1000>System.currentTimeMillis())
				return true;
		}
		return false;
	}
	
	public void freeMem() {
		Log.d(LOG_TAG,"clearing cache because of low memory");
	}

	/**
	 * Places the given team into the cache lazily.
	 * @param teamId
	 */
	public void putTeamInfoIntoCacheLater(long teamId){
		
		// Id 0 is never queued, and an id already waiting is not added a second time.
		if(!otherTeamUpdateSet.contains(teamId) && teamId!=0) {
			otherTeamUpdateSet.add(teamId);
			updateIfNeededOrLater();
		}
		
	}
	
	/**
	 * Places the given teams into the cache lazily.
	 * @param teamIds
	 */
	public void putTeamsInfosIntoCacheLater(Collection<Long> teamIds){
		for(Long teamId:teamIds) {
			if(!otherTeamUpdateSet.contains(teamId) && teamId!=0) {
				otherTeamUpdateSet.add(teamId);
			}
		}
		// The update is scheduled once for the whole batch, not once per id.
		updateIfNeededOrLater();
	}
	
	private synchronized void updateIfNeededOrLater() {
		// More than 20 waiting ids run the update at once. Otherwise it waits 2000 ms so further
		// ids can join the same chunk. Every call schedules a run, and a run that finds the queue
		// empty does nothing.
		if(otherTeamUpdateSet.size()>UPDATE_CHUNK_SIZE) {
			executorService.submit(updateRunnable);
		} else if(!otherTeamUpdateSet.isEmpty()){
			executorService.schedule(updateRunnable, TEAMSINFO_CACHE_LOAD_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}
	
	Runnable updateRunnable = new Runnable() {
		public void run() {
			
			// While the app sleeps the run returns without draining, so queued ids wait for a
			// later run.
			if(KickItOutApplication.getInstance().getEventListener().isSleeping())
				return;
			
			// build chunk
			Set<Long> chunk =new HashSet<Long>();
			// Drains the whole queue, not just UPDATE_CHUNK_SIZE ids. Fresh entries are skipped
			// and the set removes duplicates.
			while(!otherTeamUpdateSet.isEmpty()) {
				Long teamId = otherTeamUpdateSet.poll();
				if(!isValid(teamId))
					chunk.add(teamId);
			}
			
			if(!chunk.isEmpty()) {
				try {
					// nothing cached, get team info
					String s = "";
					for(Long l:chunk) {
						s+=Long.toString(l)+" ";
					}
					Log.d(LOG_TAG,"fetching "+chunk.size()+" team infos: "+s);
					getTeamsInfo(chunk.toArray(new Long[chunk.size()]));
					Log.d(LOG_TAG,"infos fetched, teamsCache size is now "+size());
					EventMessageQueue
						.getInstance()
							.enqueue(EventType.OTHER_TEAMS_CACHE_UPDATED);
						
				} catch (ConnectivityException e) {
					// The drained ids are not put back, so they are fetched only when requested
					// again.
					KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
					Log.w(LOG_TAG, "could not get teamsInfos");
				}
				
			}
			
		}


	};


	/**
	 * Blocks on the webservice only when no file exists; a stale file is returned as is. On
	 * connectivity failure or an empty result it falls back to getTeam.
	 */
	public Team getTeamNow(long teamId) {
		if(teamId==0)
			return null;
		
		Team c = getCachedTeam(teamId);
		if(c == null) {
			Long[] teamIds = {teamId};
			// nothing cached, get team info
			List<Team> teams;
			try {
				teams = TeamCsvWebservice.getInstance().getTeamsInfo(teamIds);
			} catch (ConnectivityException e) {
				return getTeam(teamId);
			}
			if(teams.size()>0 && teams.get(0) != null) {
				Team team = teams.get(0);
				add(team);
				return team;
			}
		}
		
		return getTeam(teamId);
	}
	
	private void getTeamsInfo(Long[] teamIds) throws ConnectivityException {
		// nothing cached, get team info
		List<Team> teams = TeamCsvWebservice.getInstance().getTeamsInfo(teamIds);
		for(Team team:teams) {
			add(team);
		}
	}

	/**
	 * Never blocks. Returns null only for id 0; otherwise a missing entry yields a placeholder
	 * carrying the id, and a refresh is queued.
	 */
	public Team getTeam(long teamId) {
		if(teamId==0)
			return null;
		
		Team c = getCachedTeam(teamId);
		// "?" is the placeholder name, so a cached entry named that way counts as missing.
		if(c != null && !"?".equals(c.getName())){
			return c;
		} else {
			
			// is not in cache or unknown, try to update from webservice but do not block
			putTeamInfoIntoCacheLater(teamId);
			
			// return temp team
			Map<String, String> teamProps = new HashMap<String, String>();
			teamProps.put("name", "?");
			teamProps.put("color1", "black");
			teamProps.put("color2", "black");
			teamProps.put("stadiumType", "Stadium0");
			teamProps.put("stadiumName", "?");
			teamProps.put("stadiumSize", "0");
			teamProps.put("q", "0");
			teamProps.put("matches", "0");
			teamProps.put("prestige", "0");
			teamProps.put("countryCode","de");
			teamProps.put("id",Long.toString(teamId));
			return new Team(teamProps);
		}
	}

	/**
	 * Returns if a cached entry exists.
	 * @param id
	 * @return
	 */
	public boolean isInTeamCache(long id){
		return getCachedTeam(id)!=null;
	}

	/**
	 * Store a team's data in cache.
	 * @param team
	 */
	public void add(Team team){
		// Overwrites any earlier file, which resets lastModified and so the TTL. Values are
		// written one per line in getSerializationKeys order, the order getCachedTeam reads them
		// back.
		File cachedTeamFile = new File(context.getCacheDir(), team.getId()+TEAMCACHE_FILE_EXT);
		try {
			FileOutputStream fileStream = new FileOutputStream(cachedTeamFile);
			PrintWriter bis = new PrintWriter(fileStream);
			for(String k:team.getSerializationKeys())
				bis.println(team.get(k));
			bis.flush();
			bis.close();
		} catch (IOException e) {Log.w(LOG_TAG,"exception",e);}	
	}

	/**
	 * Returns the date a team is cached.
	 * 
	 * @param teamId
	 * @return
	 */
	public Date getCacheDate(long teamId){
		
		File cachedTeamFile = new File(context.getCacheDir(), teamId+TEAMCACHE_FILE_EXT);
		if(cachedTeamFile.exists() && cachedTeamFile.canRead()) {
			return new Date(cachedTeamFile.lastModified());
		}
		return null;
		
	}
	
	/**
	 * Returns the number of cached teams.
	 * 
	 * @return
	 */
	public int size() {
		File cacheDir = context.getCacheDir();
		File[] files = cacheDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith(TEAMCACHE_FILE_EXT);
			}
		});
		return files.length;
	}

	/**
	 * Deletes a team from cache.
	 * 
	 * @param teamId
	 */
	public void purge(int teamId) {
		File cachedTeamFile = new File(context.getCacheDir(), teamId+TEAMCACHE_FILE_EXT);
		if(cachedTeamFile.exists()) {
			cachedTeamFile.delete();
		}
	}

	public void shutdown() {
		if(executorService !=null)
			executorService.shutdown();
	}
	
}
