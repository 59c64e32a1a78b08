package GalnoRa;

class ReleaseKeyTask implements Runnable{
	final GalnoRa api;
	ReleaseKeyTask(GalnoRa api){this.api=api;}

    @Override
    public void run(){
		// Close before dropping the reference. myKey must be non-null here or this throws. All
		// known devices are cleared afterwards.
		if(GalnoRa.myKey.gatt!=null ) 
        GalnoRa.myKey.gatt.close(); 	//libera recursos do serviço Gatt da chave
		GalnoRa.myKey.gatt=null;
		GalnoRa.myKey=null;
		api.meusBLEs.clear();
		}
	}
