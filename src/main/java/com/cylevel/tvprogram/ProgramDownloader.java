package com.cylevel.tvprogram;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.listeners.DownloadErrorListener;
import com.cylevel.tvprogram.listeners.DownloadFinishedListener;
import com.cylevel.tvprogram.listeners.DownloadProgressListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProgramDownloader 
{
	private Date odDatumu;//datum od kedy zobrazovat program
	private Date doDatumu;//datum do kedy zobrazovat program
	
	private DownloadFinishedListener finishedListener;
	private DownloadErrorListener errorListener;
	private DownloadProgressListener progressListener;
	
	public void setFinishedListener(DownloadFinishedListener listener){this.finishedListener=listener;}
	public void setErrorListener(DownloadErrorListener listener){this.errorListener=listener;}
	public void setProgressListener(DownloadProgressListener listener){this.progressListener=listener;}
	
	private ProgramDownloader(){}
	
	public ProgramDownloader(Database database){this.database=database;}
	
	private Database database;
	
	private static final int msgProgress=1;
	private static final int msgFinished=2;
	private static final int msgError=3;
	
	/**
	 * Created on the constructing thread, so listener callbacks run on that thread's looper,
	 * normally the UI thread, while the download thread only posts messages.
	 */
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case msgProgress:
				if (progressListener!=null)
					progressListener.onProgress(msg.arg1, msg.arg2);
				break;
			case msgError:
				if (errorListener!=null)
					errorListener.onError();
				break;
			case msgFinished:
				// arg1 is 1 only when the download failed, so onFinished receives true on failure;
				// the empty finish message from retrieveProgrammes carries arg1 0.
				if (finishedListener!=null)
					finishedListener.onFinished(msg.arg1>0 ? true : false);
				break;
			}
		}
	};
		
	/**
	 * Downloads each channel on a new background thread and then plans the watch list; progress,
	 * error and finish are all reported through the handler.
	 */
	public void FetchTVProgram(final List<Channel> channels)
	{
		Thread thread=new Thread()
		{
			@Override
			public void run() 
			{
				XMLProgramRequest request=new XMLProgramRequest();				
				boolean failed=false;
				try
				{
					List<String> channelIds=new ArrayList<String>();					
					int i=0;
					for (Channel channel : channels )
					{
						// Progress is posted before the channel is fetched, so arg1 counts
						// completed channels: with 4 channels the listener sees 0, 1, 2 and 3,
						// never 4.
						Message m=new Message();
						m.what=msgProgress;
						m.arg1=i;
						m.arg2=channels.size();
						handler.sendMessage(m);
						
						i++;
						channelIds.add(channel.getId());
						database.BulkQuery(channel.getId());
					}
					App.GetInstance().PlanWatchList(channels);
				}					
				catch(Exception ex)
				{
					failed=true;
					// An error is followed by the finish message from the finally block, so
					// listeners get both onError and onFinished.
					handler.sendEmptyMessage(msgError);
				}
				finally
				{
					//arg1 je 1 len ak stahovanie zlyhalo
					Message msg=new Message();
					msg.what=msgFinished;
					msg.arg1=failed ? 1 : 0;
					handler.sendMessage(msg);
				}				
				
			};
		};
		thread.start();
	}
	
	
	/**
	 * Stiahne a zapise do databazy vsetky udalosti v ramci zadaneho intervalu
	 * @param channels Zoznam kanalov
	 * @param odDeň odkiaľ
	 * @param onlyCheck Ak je true, stiahne vsetky kanaly bez kontroly cache
	 */
	public void retrieveProgrammes(final List<Channel> channels,int odDeň, boolean onlyCheck)
	{
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		cal.add(Calendar.DAY_OF_YEAR,odDeň);//TODO:Prerobit na cyklus a pre jeden den DownloadProgramForChannel
		
		// Shortly after midnight on the current day, the window also starts two hours earlier: at
		// 01:30 it opens at 22:00 of the previous day.
		if (odDeň==0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY)<2)//kratko po polnoci beriem aj posledne dve hodiny predosleho dna
		{
			cal.add(Calendar.HOUR_OF_DAY, -2);
			odDatumu=cal.getTime();
			// Moves back to midnight so the end date below is still counted from the start of the
			// day.
			cal.add(Calendar.HOUR_OF_DAY,2);
		}
		else
		{
			odDatumu=cal.getTime();
		}
		
		// The window ends at 03:00 of the following day, so with odDeň 0 it runs from today 00:00
		// to tomorrow 03:00.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, 3);
		cal.set(Calendar.MINUTE,0);
		doDatumu=cal.getTime();
		
		Calendar nieskorona=Calendar.getInstance();
		
		// An empty or null list still reports finish, so waiting listeners are released.
		if (channels==null || channels.isEmpty())//nemam co hladat
		{
			handler.sendEmptyMessage(msgFinished);
			return;
		}
		
		List<Channel> neskoronychKanalov=channels;
		if (!onlyCheck)
		{
			// The cache check covers up to 23:00 of the end day, a wider range than the 03:00 end
			// used for reading.
			nieskorona.setTime(doDatumu);
			nieskorona.set(Calendar.HOUR_OF_DAY, 23);	
			
			neskoronychKanalov=database.checkCache(channels, odDatumu, nieskorona.getTime());			
		}
		
		// Only channels missing from the cache are downloaded; when onlyCheck is true every
		// channel is downloaded.
		if (neskoronychKanalov!=null && neskoronychKanalov.size()>0)
		{		
			//niektore kanaly nie su v cache, treba ich stiahnut
			FetchTVProgram(neskoronychKanalov);
			return;
		}
		
		//oznam ze mam zaznamy
		// Finish is reported for an empty day too, so waiting listeners show the empty day.
		handler.sendEmptyMessage(msgFinished);
	}	
	
	/**
	 * Vrati ukazovatel na TVEntries, najprv by sa mali stiahnut udaje
	 * @param foundIds v zozname najdenych pre widget
	 */
	public Cursor getProgrammeCursor(final List<Channel> channels, Date from, Date to, ArrayList<Integer> foundIds)
	{				
		// More than one channel switches the database query to its multi-channel form; channels
		// must not be null.
		boolean multi=channels.size()>1;
		return database.getProgrammeCursor(channels, from, to, multi, foundIds);
	}
	
	/**
	 * Vrati kurzor
	 */
	public Cursor getProgrammeCursor(final List<Channel> channels, int deň, ArrayList<Integer> foundIds)
	{
		//dates
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		cal.add(Calendar.DAY_OF_YEAR,deň);	
		if (deň==0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY)<2)//kratko po polnoci beriem aj posledne dve hodiny predosleho dna
		{
			cal.add(Calendar.HOUR_OF_DAY, -2);
			odDatumu=cal.getTime();
			cal.add(Calendar.HOUR_OF_DAY,2);
		}
		else
		{
			odDatumu=cal.getTime();
		}
		
		cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, 3);
		cal.set(Calendar.MINUTE,0);
		doDatumu=cal.getTime();
		
		return getProgrammeCursor(channels, odDatumu, doDatumu, foundIds);
	}
	
	/**
	 * Vrati kurzor pre widget
	 */
	public Cursor getProgrammeCursorForWidget(final List<Channel> channels, int deň, ArrayList<Integer> foundIds)
	{		
		Calendar cal=Calendar.getInstance();
		odDatumu=cal.getTime();
		cal.add(Calendar.HOUR_OF_DAY, 6);
		doDatumu=cal.getTime();
		
		return getProgrammeCursor(channels, odDatumu, doDatumu, foundIds);
	}
	
}
