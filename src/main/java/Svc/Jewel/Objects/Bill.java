/*
 * Represents a repair guide that sends components to a manufacturer, covering edit locking,
 * sending and HTML printing. Member 0 holds the sent timestamp and acts as the lock: once it is a
 * date, OnValidate rejects edits and Send refuses to run again. Send, in one write transaction,
 * marks every component listed on the guide as under repair, records a sent-to-supplier
 * transaction for each and stamps member 0. PrintBill builds an HTML page with Apache ECS
 * elements: a fixed title header, then, given a guide key, a block naming the manufacturer and
 * responsible user and a table with one row per listed component.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Implementation.User;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.Interfaces.IUser;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.apache.ecs.Element;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Span;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

public class Bill extends ObjectBase
	{
	/**
	 * Loads an existing guide by key through the engine, using the Bill entity of the given
	 * namespace.
	 */
	public static Bill GetInstance(UUID pidNameSpace,UUID pidKey) throws InvocationTargetException,JewelEngineException,SQLException
		{
		return (Bill)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace,Constants.GUID_Bill),pidKey);
		}
	public void Initialize()
		{
		}
	/**
	 * An empty string accepts the data and any other text rejects it with that message; a guide
	 * not yet saved (null key) is always accepted.
	 */
	public String OnValidate(Object[] parrData)
		{
		if(this.getKey()==null)
			return "";
		if(this.getAt(0) instanceof Date)
			return "Esta guia já foi marcada como enviada e não pode ser alterada.";
		return "";

		}
	public void Send(Object[] parrParams) throws AgirException
		{
		// The guide must have a key and CheckSaved must pass with the given parameters before
		// anything is sent.
		if(this.getKey()==null || !CheckSaved(parrParams))
			throw new AgirException("Deve gravar a guia antes de a enviar.");
		if(this.getAt(0) instanceof Date)
			throw new AgirException("Esta guia já foi marcada como enviada.");

		try
			{
			// Bill components are selected by member 0 equal to this guide's key.
			IEntity lrefBillComp=Entity.GetInstance(Engine.FindEntity(this.getNameSpace(),Constants.GUID_BillComponent));
			int[] larrMembers=new int[1];
			larrMembers[0]=0;
			Object[] larrParams=new Object[1];
			larrParams[0]=this.getKey();
			// All writes (component states, transactions and the guide stamp) share ldbWrite and
			// its transaction, so they are committed or rolled back together.
			MasterDB ldbWrite=new MasterDB();
			ldbWrite.BeginTrans(1);
			MasterDB ldbRead=null;
			try
				{
				@SuppressWarnings("resource")
				ResultSet lrsBillComps;
				boolean lbFound;
				BillComponent lobjBillComp;
				Component lobjComp;
				Transaction lobjTran;
				// Reads run on a separate connection, which is closed right after the loop and
				// before the guide is stamped.
				ldbRead=new MasterDB();
				lrsBillComps=lrefBillComp.SelectByMembers(ldbRead,larrMembers,larrParams,new int[0]);
				lbFound=false;
				while(lrsBillComps.next())
					{
					lbFound=true;
					lobjBillComp=BillComponent.GetInstance(this.getNameSpace(),lrsBillComps);
					lobjComp=Component.GetInstance(this.getNameSpace(),(UUID)lobjBillComp.getAt(1));
					// Member 11 of the component is its state, set here to under repairs.
					lobjComp.setAt(11,Constants.CompState_UnderRepairs);
					lobjComp.SaveToDb(ldbWrite);
					// A null key yields a new transaction record: member 0 is the current time, 1
					// the sent-to-supplier type, 2 the guide's user and 3 the component key.
					lobjTran=Transaction.GetInstance(this.getNameSpace(),null);
					lobjTran.setAt(0,new Timestamp(new Date().getTime()));
					lobjTran.setAt(1,Constants.TranType_SentToSupplier);
					// Bill member 2 is also read as a user key in PrintBillHeader.
					lobjTran.setAt(2,this.getAt(2));
					lobjTran.setAt(3,lobjComp.getKey());
					lobjTran.SaveToDb(ldbWrite);
					}
				lrsBillComps.close();
				ldbRead.Disconnect();

				// A guide with no components fails here, inside the try, so the transaction is
				// rolled back and member 0 stays unset.
				if(!lbFound)
					throw new AgirException("Não existem peças para enviar para esse fornecedor.");

				// Stamping member 0 last locks the guide for OnValidate and for any later Send
				// call.
				this.setAt(0,new Timestamp(new Date().getTime()));
				this.SaveToDb(ldbWrite);
				}
			catch(Exception e)
				{
				// The transaction is rolled back before disconnecting; the read connection, which
				// may already be closed, is closed again quietly, and the original exception is
				// rethrown.
				ldbWrite.Rollback();
				ldbWrite.Disconnect();
				if(ldbRead!=null)
					try{ldbRead.Disconnect();}catch(Throwable e1){}
				throw e;
				}
			ldbWrite.Commit();
			ldbWrite.Disconnect();
			}
		catch(AgirException e)
			{
			// AgirException messages pass through unchanged, while other failures are wrapped with
			// their cause.
			throw e;
			}
		catch(Throwable e)
			{
			throw new AgirException(e.getMessage(),e);
			}
		// This is reached only after the commit and disconnect succeed; the outcome is still
		// delivered as an AgirException carrying the success text, so callers see it as a message
		// rather than a normal return.
		throw new AgirException("Guia enviada com sucesso.");
		}
	/**
	 * pobjControls must be an ECS Element that receives the page, and parrValues[0] is the guide
	 * key; without a UUID there, only the title header is rendered.
	 */
	public static void PrintBill(UUID pidNameSpace,int[] parrMembers,Object[] parrValues,UUID pidRefObj,Object pobjControls) throws AgirException
		{
		Bill lobjBill=null;
		Element larrControls=(Element)pobjControls;
		Table ltbl=new Table();

		// Each part goes into its own row of a one-column outer table, so the header, guide block
		// and component list stack vertically.
		ltbl.setWidth("100%");
		larrControls.addElementToRegistry(ltbl);
		TR lrow=new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell=new TD();
		lrow.addElementToRegistry(lcell);
			PrintHeader(lcell);
		// The instanceof test already excludes null, so the guide block appears only when a UUID
		// key is given.
		if(parrValues.length>=1 && parrValues[0] instanceof UUID && parrValues[0]!=null)
			{
			lrow=new TR();
			ltbl.addElementToRegistry(lrow);
			lcell=new TD();
			lrow.addElementToRegistry(lcell);
				try	{lobjBill=Bill.GetInstance(pidNameSpace,(UUID)parrValues[0]);}
				catch(Throwable e)	{throw new AgirException(e.getMessage(),e);}
				PrintBillHeader(pidNameSpace,lobjBill,lcell);
			lrow=new TR();
			ltbl.addElementToRegistry(lrow);
			lcell=new TD();
			lrow.addElementToRegistry(lcell);
				PrintComponents(pidNameSpace,lobjBill,PrintComponentsHeader(lcell));
			}
		}
	/**
	 * The logo cell, a spacer cell of width 100% and the bordered title cell share one row, so the
	 * spacer pushes the title to the right edge.
	 */
	private static void PrintHeader(Element parrControls)
		{
		Table ltbl=new Table();
		ltbl.setWidth("100%");
		parrControls.addElementToRegistry(ltbl);
		TR lrow=new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell=new TD();
		lrow.addElementToRegistry(lcell);
			IMG limg=new IMG();
			limg.setSrc("../images/logo.png");
			limg.setNeedClosingTag(true);
			lcell.addElementToRegistry(limg);
		lcell=new TD();
		lcell.setWidth("100%");
		lcell.addElementToRegistry("&nbsp;");
		lrow.addElementToRegistry(lcell);
		lcell=new TD();
		lcell.setVAlign("top");
		lcell.setAlign("center");
		lrow.addElementToRegistry(lcell);
			Span llbl=new Span("COMMANDE DE REPARATION DE MATERIEL<br/>(ENCOMENDA DE REPARAÇÃO DE MATERIAL)");
			llbl.setStyle("display:inline-block;border-color:Black;border-width:2pt;border-style:Solid;font-family:Verdana;font-size:16pt;font-weight:bold;white-space:nowrap;padding:2px;");
			lcell.addElementToRegistry(llbl);
		}
	/**
	 * Guide member 2 is read as the responsible user and member 1 as the manufacturer; both are
	 * loaded before any markup is added, so a failed lookup leaves parrControls untouched.
	 */
	private static void PrintBillHeader(UUID pidNameSpace,Bill pobjBill,Element parrControls) throws AgirException
		{
		IUser lrefUser;
		Manufacturer lobjManuf;
		try
			{
			lrefUser=User.GetInstance(pidNameSpace,(UUID)pobjBill.getAt(2));
			lobjManuf=Manufacturer.GetInstance(pidNameSpace,(UUID)pobjBill.getAt(1));
			}
		catch(Throwable e)
			{
			throw new AgirException(e.getMessage(),e);
			}
		Table ltbl=new Table();
		ltbl.setWidth("100%");
		parrControls.addElementToRegistry(ltbl);
		TR lrow=new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell=new TD();
		lrow.addElementToRegistry(lcell);
			Span llbl=new Span("POUR:<br/>(PARA):");
			llbl.setStyle("font-family:Verdana;font-size:8pt;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span((String)lobjManuf.getAt(0));
			llbl.setStyle("font-family:Verdana;font-size:8pt;font-weight:bold;font-style:italic;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span("CLIENT:<br/>(CLIENTE):");
			llbl.setStyle("font-family:Verdana;font-size:8pt;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span("EXEMPLAR");
			llbl.setStyle("font-family:Verdana;font-size:8pt;font-weight:bold;font-style:italic;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span("RESPONSABLE:<br/>(RESPONSÁVEL):");
			llbl.setStyle("font-family:Verdana;font-size:8pt;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span(lrefUser.getFullName());
			// The sent date appears under the user's name only after Send has stamped member 0;
			// its first ten characters give yyyy-mm-dd.
			if(pobjBill.getAt(0) instanceof Timestamp)
				llbl.addElementToRegistry("<br/>" + ((Timestamp)pobjBill.getAt(0)).toString().substring(0,10));
			llbl.setStyle("font-family:Verdana;font-size:8pt;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span("TEL.: 00.000.0.5550100 FAX: 00.000.0.5550199");
			llbl.setStyle("font-family:Verdana;font-size:8pt;font-weight:bold;text-decoration:underline;white-space:nowrap;");
			lcell.addElementToRegistry(llbl);
		}
	/**
	 * The table is returned so that PrintComponents appends its rows below this header row,
	 * keeping the four columns aligned.
	 */
	private static Table PrintComponentsHeader(Element parrControls)
		{
		Table ltbl=new Table();
		ltbl.setWidth("100%");
		parrControls.addElementToRegistry(ltbl);
		TR lrow=new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell=new TD();
		lrow.addElementToRegistry(lcell);
			Span llbl=new Span("Designation");
			llbl.setStyle("font-family:Verdana;font-size:8pt;font-weight:bold;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span("NºSerie");
			llbl.setStyle("font-family:Verdana;font-size:8pt;font-weight:bold;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span("Gtie.");
			llbl.setStyle("font-family:Verdana;font-size:8pt;font-weight:bold;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span("Panne");
			llbl.setStyle("font-family:Verdana;font-size:8pt;font-weight:bold;");
			lcell.addElementToRegistry(llbl);
		return ltbl;
		}
	/**
	 * Lists the guide's components by member 0 equal to the guide key, with one row each from
	 * PrintComponent. The connection is disconnected on every path, and an AgirException from
	 * PrintComponent passes through unwrapped.
	 */
	private static void PrintComponents(UUID pidNameSpace,Bill pobjBill,Table ptbl) throws AgirException
		{
		MasterDB ldb=null;
		ResultSet lrsComponents;
		IEntity lrefBillComp;
		int[] larrMembers;
		Object[] larrParams;
		BillComponent lobjBillComp;

		try
			{
			lrefBillComp=Entity.GetInstance(Engine.FindEntity(pidNameSpace,Constants.GUID_BillComponent));
			larrMembers=new int[1];
			larrMembers[0]=0;
			larrParams=new Object[1];
			larrParams[0]=pobjBill.getKey();
			ldb=new MasterDB();
			lrsComponents=lrefBillComp.SelectByMembers(ldb,larrMembers,larrParams,new int[0]);
			while(lrsComponents.next())
				{
				lobjBillComp=BillComponent.GetInstance(pidNameSpace,lrsComponents);
				PrintComponent(pidNameSpace,lobjBillComp,ptbl);
				}
			lrsComponents.close();
			ldb.Disconnect();
			}
		catch(AgirException e)
			{
			if(ldb!=null)
				try{ldb.Disconnect();}catch(Throwable e1){}
			throw e;
			}
		catch(Throwable e)
			{
			if(ldb!=null)
				try{ldb.Disconnect();}catch(Throwable e1){}
			throw new AgirException(e.getMessage(),e);
			}
		}
	/**
	 * Bill component member 1 keys the component, whose member 1 keys its model, and member 2
	 * optionally keys a malfunction subtype. All lookups happen before the row is added, so a
	 * failure adds no partial row.
	 */
	private static void PrintComponent(UUID pidNameSpace,BillComponent pobjBillComp,Table ptbl) throws AgirException
		{
		Component lobjComp;
		MalfSubtype lobjMalfSubtype;
		CompModel lobjModel;
		try
			{
			lobjComp=Component.GetInstance(pidNameSpace,(UUID)pobjBillComp.getAt(1));
			lobjModel=CompModel.GetInstance(pidNameSpace,(UUID)lobjComp.getAt(1));
			if(pobjBillComp.getAt(2) instanceof UUID)
				lobjMalfSubtype=MalfSubtype.GetInstance(pidNameSpace,(UUID)pobjBillComp.getAt(2));
			else
				lobjMalfSubtype=null;
			}
		catch(Throwable e)
			{
			throw new AgirException(e.getMessage(),e);
			}
		TR lrow=new TR();
		ptbl.addElementToRegistry(lrow);
		TD lcell=new TD();
		lrow.addElementToRegistry(lcell);
			Span llbl=new Span((String)lobjModel.getAt(0));
			llbl.setStyle("font-family:Verdana;font-size:8pt;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
			llbl=new Span((String)lobjComp.getAt(0));
			llbl.setStyle("font-family:Verdana;font-size:8pt;");
			lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
		// Member 4 of the bill component is a Boolean flag, shown under the Gtie. column as V when
		// true and X when false.
		if((Boolean)pobjBillComp.getAt(4))
			llbl=new Span("V");
		else
			llbl=new Span("X");
		llbl.setStyle("font-family:Verdana;font-size:8pt;");
		lcell.addElementToRegistry(llbl);
		lcell=new TD();
		lrow.addElementToRegistry(lcell);
		// Member 2 of the bill component is optional. Without a malfunction subtype, or without a
		// String in its member 2, the cell gets &nbsp; so it still renders.
		if(lobjMalfSubtype!=null && lobjMalfSubtype.getAt(2) instanceof String)
			llbl=new Span((String)lobjMalfSubtype.getAt(2));
		else
			llbl=new Span("&nbsp;");
		llbl.setStyle("font-family:Verdana;font-size:8pt;");
		lcell.addElementToRegistry(llbl);
		}
	}
