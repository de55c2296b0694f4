package com.dramelix.rebotaremix;

				/**
				 * Fallback that shows the track info dialog with only the item's title and
				 * description.
				 */
				final class Audio552629$18 implements Runnable {

				   			final Audio552629 owner;
							final AudioItem item;
							
							
							Audio552629$18(Audio552629 owner2, AudioItem item2)
							{	super();
								owner = owner2;
								item = item2;
							}		
							
							
							//START interface java.lang.Runnable	*************************************************************************************************************************


										@Override
										public void run()
										{
											//Remove wait screen
											owner.removeDialog(3);
											
											// Unlike the tag listener, updateRefreshItem is called
											// here before showingTrackInfo is set.
											owner.showTrackPlaceholder();
											
											//Update refresh item if needed											
											owner.updateRefreshItem();					
		
											//Populate visuals
											owner.trackInfoTitle = item.title;	
											// The tag fields are blanked, so values from a
											// previously shown track are not shown with this item.
											owner.trackInfoArtist = "";
											owner.trackInfoAlbum = "";
											owner.trackInfoYear = "";
											owner.trackInfoShoutcast = "";												
											owner.trackInfoDescription = item.description;
		
											//Update visuals accordingly
											owner.refreshTrackInfo();
											
											owner.showingTrackInfo = true;
		
											owner.showDialog(2);
										}		
							
							
					    			//END interface java.lang.Runnable	*************************************************************************************************************************
	

				}//end inner class Audio552629$18
