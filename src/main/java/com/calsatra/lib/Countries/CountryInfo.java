/*
 * Holds one country's record (numeric id, name, two- and three-letter codes, phone code and
 * minimum/maximum phone number lengths) and looks up a flag drawable for it in a static table
 * keyed by lowercase code. The constructor turns null strings into empty strings and lowercases
 * both codes, so the string getters never return null. The flag ID is resolved the first time
 * getFlagResourceID is called and cached in the only mutable field. Instances can be sent as
 * Serializable or Parcelable. The Parcel form writes the fields in a fixed order that CREATOR
 * reads back, cached flag ID included.
 */
package com.calsatra.lib.Countries;

import android.os.Parcel;
import android.os.Parcelable;

import com.calsatra.lib.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryInfo implements Serializable, Parcelable {
	/**
	 * A fixed serialVersionUID keeps Java serialization of stored or sent instances compatible
	 * across rebuilds, as long as the field layout stays the same.
	 */
	private static final long	serialVersionUID	= 5576827420051029311L;
	private final int			_country_id;
	private final String		_country_name;
	private final String		_country_code_alpha2;
	private final String		_country_code_alpha3;
	private final String		_phone_code;
	/**
	 * Both phone length bounds are stored exactly as the caller passes them; nothing here checks
	 * their order or sign.
	 */
	private final int		_max_phone_len;
	private final int		_min_phone_len;
	/**
	 * Zero marks the flag as not yet resolved. The field is not final because getFlagResourceID
	 * and CREATOR fill it after construction. It is not transient, so Java serialization carries
	 * the cached value along.
	 */
	private int					_flagResID				= 0;

	/**
	 * Keys are lowercase codes. Several territories share a parent flag; for example "gf", "mq",
	 * "re" and others map to flag_fr, "cc" to flag_au and "ic" to flag_es. Non-country keys such
	 * as "calsatra" and "276" also map to flags, so the key set is not strictly two-letter codes.
	 * The map is filled once in the static block and only read afterwards.
	 */
	private static final Map<String, Integer>	_alphaCodesResIDMap = new HashMap<String, Integer>();

	static {
		// Each key in this block appears once, including the leading entries that sit outside the
		// alphabetical run, so the order of the put calls does not change the result.
		_alphaCodesResIDMap.put("calsatra", R.drawable.flag_calsatra);
		_alphaCodesResIDMap.put("cc", R.drawable.flag_au);
		_alphaCodesResIDMap.put("276", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("gf", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("mq", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("nc", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("re", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("pm", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("wf", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("ic", R.drawable.flag_es);
		_alphaCodesResIDMap.put("ab", R.drawable.flag_ab);
		_alphaCodesResIDMap.put("ad", R.drawable.flag_ad);
		_alphaCodesResIDMap.put("ae", R.drawable.flag_ae);
		_alphaCodesResIDMap.put("af", R.drawable.flag_af);
		_alphaCodesResIDMap.put("ag", R.drawable.flag_ag);
		_alphaCodesResIDMap.put("ai", R.drawable.flag_ai);
		_alphaCodesResIDMap.put("al", R.drawable.flag_al);
		_alphaCodesResIDMap.put("am", R.drawable.flag_am);
		_alphaCodesResIDMap.put("an", R.drawable.flag_an);
		_alphaCodesResIDMap.put("ao", R.drawable.flag_ao);
		_alphaCodesResIDMap.put("aq", R.drawable.flag_aq);
		_alphaCodesResIDMap.put("ar", R.drawable.flag_ar);
		_alphaCodesResIDMap.put("as", R.drawable.flag_as);
		_alphaCodesResIDMap.put("at", R.drawable.flag_at);
		_alphaCodesResIDMap.put("au", R.drawable.flag_au);
		_alphaCodesResIDMap.put("aw", R.drawable.flag_aw);
		_alphaCodesResIDMap.put("ax", R.drawable.flag_ax);
		_alphaCodesResIDMap.put("az", R.drawable.flag_az);
		_alphaCodesResIDMap.put("ba", R.drawable.flag_ba);
		_alphaCodesResIDMap.put("bb", R.drawable.flag_bb);
		_alphaCodesResIDMap.put("bd", R.drawable.flag_bd);
		_alphaCodesResIDMap.put("be", R.drawable.flag_be);
		_alphaCodesResIDMap.put("bf", R.drawable.flag_bf);
		_alphaCodesResIDMap.put("bg", R.drawable.flag_bg);
		_alphaCodesResIDMap.put("bh", R.drawable.flag_bh);
		_alphaCodesResIDMap.put("bi", R.drawable.flag_bi);
		_alphaCodesResIDMap.put("bj", R.drawable.flag_bj);
		_alphaCodesResIDMap.put("bl", R.drawable.flag_bl);
		_alphaCodesResIDMap.put("bm", R.drawable.flag_bm);
		_alphaCodesResIDMap.put("bn", R.drawable.flag_bn);
		_alphaCodesResIDMap.put("bo", R.drawable.flag_bo);
		_alphaCodesResIDMap.put("br", R.drawable.flag_br);
		_alphaCodesResIDMap.put("bs", R.drawable.flag_bs);
		_alphaCodesResIDMap.put("bt", R.drawable.flag_bt);
		_alphaCodesResIDMap.put("bw", R.drawable.flag_bw);
		_alphaCodesResIDMap.put("by", R.drawable.flag_by);
		_alphaCodesResIDMap.put("bz", R.drawable.flag_bz);
		_alphaCodesResIDMap.put("ca", R.drawable.flag_ca);
		_alphaCodesResIDMap.put("cd", R.drawable.flag_cd);
		_alphaCodesResIDMap.put("cf", R.drawable.flag_cf);
		_alphaCodesResIDMap.put("cg", R.drawable.flag_cg);
		_alphaCodesResIDMap.put("ch", R.drawable.flag_ch);
		_alphaCodesResIDMap.put("ci", R.drawable.flag_ci);
		_alphaCodesResIDMap.put("cl", R.drawable.flag_cl);
		_alphaCodesResIDMap.put("cm", R.drawable.flag_cm);
		_alphaCodesResIDMap.put("cn", R.drawable.flag_cn);
		_alphaCodesResIDMap.put("co", R.drawable.flag_co);
		_alphaCodesResIDMap.put("cr", R.drawable.flag_cr);
		_alphaCodesResIDMap.put("cu", R.drawable.flag_cu);
		_alphaCodesResIDMap.put("cv", R.drawable.flag_cv);
		_alphaCodesResIDMap.put("cy", R.drawable.flag_cy);
		_alphaCodesResIDMap.put("cz", R.drawable.flag_cz);
		_alphaCodesResIDMap.put("de", R.drawable.flag_de);
		_alphaCodesResIDMap.put("dj", R.drawable.flag_dj);
		_alphaCodesResIDMap.put("dk", R.drawable.flag_dk);
		_alphaCodesResIDMap.put("dm", R.drawable.flag_dm);
		_alphaCodesResIDMap.put("do", R.drawable.flag_do);
		_alphaCodesResIDMap.put("dz", R.drawable.flag_dz);
		_alphaCodesResIDMap.put("ec", R.drawable.flag_ec);
		_alphaCodesResIDMap.put("ee", R.drawable.flag_ee);
		_alphaCodesResIDMap.put("eg", R.drawable.flag_eg);
		_alphaCodesResIDMap.put("eh", R.drawable.flag_eh);
		_alphaCodesResIDMap.put("er", R.drawable.flag_er);
		_alphaCodesResIDMap.put("es", R.drawable.flag_es);
		_alphaCodesResIDMap.put("et", R.drawable.flag_et);
		_alphaCodesResIDMap.put("fi", R.drawable.flag_fi);
		_alphaCodesResIDMap.put("fj", R.drawable.flag_fj);
		_alphaCodesResIDMap.put("fk", R.drawable.flag_fk);
		_alphaCodesResIDMap.put("fm", R.drawable.flag_fm);
		_alphaCodesResIDMap.put("fo", R.drawable.flag_fo);
		_alphaCodesResIDMap.put("fr", R.drawable.flag_fr);
		_alphaCodesResIDMap.put("ga", R.drawable.flag_ga);
		_alphaCodesResIDMap.put("gb", R.drawable.flag_gb);
		_alphaCodesResIDMap.put("gd", R.drawable.flag_gd);
		_alphaCodesResIDMap.put("ge", R.drawable.flag_ge);
		_alphaCodesResIDMap.put("gg", R.drawable.flag_gg);
		_alphaCodesResIDMap.put("gh", R.drawable.flag_gh);
		_alphaCodesResIDMap.put("gl", R.drawable.flag_gl);
		_alphaCodesResIDMap.put("gm", R.drawable.flag_gm);
		_alphaCodesResIDMap.put("gn", R.drawable.flag_gn);
		_alphaCodesResIDMap.put("gq", R.drawable.flag_gq);
		_alphaCodesResIDMap.put("gr", R.drawable.flag_gr);
		_alphaCodesResIDMap.put("gs", R.drawable.flag_gs);
		_alphaCodesResIDMap.put("gt", R.drawable.flag_gt);
		_alphaCodesResIDMap.put("gu", R.drawable.flag_gu);
		_alphaCodesResIDMap.put("gw", R.drawable.flag_gw);
		_alphaCodesResIDMap.put("gy", R.drawable.flag_gy);
		_alphaCodesResIDMap.put("hk", R.drawable.flag_hk);
		_alphaCodesResIDMap.put("hn", R.drawable.flag_hn);
		_alphaCodesResIDMap.put("hr", R.drawable.flag_hr);
		_alphaCodesResIDMap.put("ht", R.drawable.flag_ht);
		_alphaCodesResIDMap.put("hu", R.drawable.flag_hu);
		_alphaCodesResIDMap.put("id", R.drawable.flag_id);
		_alphaCodesResIDMap.put("ie", R.drawable.flag_ie);
		_alphaCodesResIDMap.put("il", R.drawable.flag_il);
		_alphaCodesResIDMap.put("im", R.drawable.flag_im);
		_alphaCodesResIDMap.put("in", R.drawable.flag_in);
		_alphaCodesResIDMap.put("iq", R.drawable.flag_iq);
		_alphaCodesResIDMap.put("ir", R.drawable.flag_ir);
		_alphaCodesResIDMap.put("is", R.drawable.flag_is);
		_alphaCodesResIDMap.put("it", R.drawable.flag_it);
		_alphaCodesResIDMap.put("je", R.drawable.flag_je);
		_alphaCodesResIDMap.put("jm", R.drawable.flag_jm);
		_alphaCodesResIDMap.put("jo", R.drawable.flag_jo);
		_alphaCodesResIDMap.put("jp", R.drawable.flag_jp);
		_alphaCodesResIDMap.put("ke", R.drawable.flag_ke);
		_alphaCodesResIDMap.put("kg", R.drawable.flag_kg);
		_alphaCodesResIDMap.put("kh", R.drawable.flag_kh);
		_alphaCodesResIDMap.put("ki", R.drawable.flag_ki);
		_alphaCodesResIDMap.put("km", R.drawable.flag_km);
		_alphaCodesResIDMap.put("kn", R.drawable.flag_kn);
		_alphaCodesResIDMap.put("kp", R.drawable.flag_kp);
		_alphaCodesResIDMap.put("kr", R.drawable.flag_kr);
		_alphaCodesResIDMap.put("kw", R.drawable.flag_kw);
		_alphaCodesResIDMap.put("ky", R.drawable.flag_ky);
		_alphaCodesResIDMap.put("kz", R.drawable.flag_kz);
		_alphaCodesResIDMap.put("la", R.drawable.flag_la);
		_alphaCodesResIDMap.put("lb", R.drawable.flag_lb);
		_alphaCodesResIDMap.put("lc", R.drawable.flag_lc);
		_alphaCodesResIDMap.put("li", R.drawable.flag_li);
		_alphaCodesResIDMap.put("lk", R.drawable.flag_lk);
		_alphaCodesResIDMap.put("lr", R.drawable.flag_lr);
		_alphaCodesResIDMap.put("ls", R.drawable.flag_ls);
		_alphaCodesResIDMap.put("lt", R.drawable.flag_lt);
		_alphaCodesResIDMap.put("lu", R.drawable.flag_lu);
		_alphaCodesResIDMap.put("lv", R.drawable.flag_lv);
		_alphaCodesResIDMap.put("ly", R.drawable.flag_ly);
		_alphaCodesResIDMap.put("ma", R.drawable.flag_ma);
		_alphaCodesResIDMap.put("mc", R.drawable.flag_mc);
		_alphaCodesResIDMap.put("md", R.drawable.flag_md);
		_alphaCodesResIDMap.put("me", R.drawable.flag_me);
		_alphaCodesResIDMap.put("mg", R.drawable.flag_mg);
		_alphaCodesResIDMap.put("mh", R.drawable.flag_mh);
		_alphaCodesResIDMap.put("mk", R.drawable.flag_mk);
		_alphaCodesResIDMap.put("ml", R.drawable.flag_ml);
		_alphaCodesResIDMap.put("mm", R.drawable.flag_mm);
		_alphaCodesResIDMap.put("mn", R.drawable.flag_mn);
		_alphaCodesResIDMap.put("mo", R.drawable.flag_mo);
		_alphaCodesResIDMap.put("mp", R.drawable.flag_mp);
		_alphaCodesResIDMap.put("mr", R.drawable.flag_mr);
		_alphaCodesResIDMap.put("ms", R.drawable.flag_ms);
		_alphaCodesResIDMap.put("mt", R.drawable.flag_mt);
		_alphaCodesResIDMap.put("mu", R.drawable.flag_mu);
		_alphaCodesResIDMap.put("mv", R.drawable.flag_mv);
		_alphaCodesResIDMap.put("mw", R.drawable.flag_mw);
		_alphaCodesResIDMap.put("mx", R.drawable.flag_mx);
		_alphaCodesResIDMap.put("my", R.drawable.flag_my);
		_alphaCodesResIDMap.put("mz", R.drawable.flag_mz);
		_alphaCodesResIDMap.put("na", R.drawable.flag_na);
		_alphaCodesResIDMap.put("ne", R.drawable.flag_ne);
		_alphaCodesResIDMap.put("nf", R.drawable.flag_nf);
		_alphaCodesResIDMap.put("ng", R.drawable.flag_ng);
		_alphaCodesResIDMap.put("ni", R.drawable.flag_ni);
		_alphaCodesResIDMap.put("nl", R.drawable.flag_nl);
		_alphaCodesResIDMap.put("no", R.drawable.flag_no);
		_alphaCodesResIDMap.put("np", R.drawable.flag_np);
		_alphaCodesResIDMap.put("nr", R.drawable.flag_nr);
		_alphaCodesResIDMap.put("nz", R.drawable.flag_nz);
		_alphaCodesResIDMap.put("om", R.drawable.flag_om);
		_alphaCodesResIDMap.put("pa", R.drawable.flag_pa);
		_alphaCodesResIDMap.put("pe", R.drawable.flag_pe);
		_alphaCodesResIDMap.put("pg", R.drawable.flag_pg);
		_alphaCodesResIDMap.put("ph", R.drawable.flag_ph);
		_alphaCodesResIDMap.put("pk", R.drawable.flag_pk);
		_alphaCodesResIDMap.put("pl", R.drawable.flag_pl);
		_alphaCodesResIDMap.put("pn", R.drawable.flag_pn);
		_alphaCodesResIDMap.put("pr", R.drawable.flag_pr);
		_alphaCodesResIDMap.put("ps", R.drawable.flag_ps);
		_alphaCodesResIDMap.put("pt", R.drawable.flag_pt);
		_alphaCodesResIDMap.put("pw", R.drawable.flag_pw);
		_alphaCodesResIDMap.put("py", R.drawable.flag_py);
		_alphaCodesResIDMap.put("qa", R.drawable.flag_qa);
		_alphaCodesResIDMap.put("ro", R.drawable.flag_ro);
		_alphaCodesResIDMap.put("rs", R.drawable.flag_rs);
		_alphaCodesResIDMap.put("ru", R.drawable.flag_ru);
		_alphaCodesResIDMap.put("rw", R.drawable.flag_rw);
		_alphaCodesResIDMap.put("sa", R.drawable.flag_sa);
		_alphaCodesResIDMap.put("sb", R.drawable.flag_sb);
		_alphaCodesResIDMap.put("sc", R.drawable.flag_sc);
		_alphaCodesResIDMap.put("sd", R.drawable.flag_sd);
		_alphaCodesResIDMap.put("se", R.drawable.flag_se);
		_alphaCodesResIDMap.put("sg", R.drawable.flag_sg);
		_alphaCodesResIDMap.put("sh", R.drawable.flag_sh);
		_alphaCodesResIDMap.put("si", R.drawable.flag_si);
		_alphaCodesResIDMap.put("sk", R.drawable.flag_sk);
		_alphaCodesResIDMap.put("sl", R.drawable.flag_sl);
		_alphaCodesResIDMap.put("sm", R.drawable.flag_sm);
		_alphaCodesResIDMap.put("sn", R.drawable.flag_sn);
		_alphaCodesResIDMap.put("so", R.drawable.flag_so);
		_alphaCodesResIDMap.put("sr", R.drawable.flag_sr);
		_alphaCodesResIDMap.put("st", R.drawable.flag_st);
		_alphaCodesResIDMap.put("sv", R.drawable.flag_sv);
		_alphaCodesResIDMap.put("sy", R.drawable.flag_sy);
		_alphaCodesResIDMap.put("sz", R.drawable.flag_sz);
		_alphaCodesResIDMap.put("tc", R.drawable.flag_tc);
		_alphaCodesResIDMap.put("td", R.drawable.flag_td);
		_alphaCodesResIDMap.put("tg", R.drawable.flag_tg);
		_alphaCodesResIDMap.put("th", R.drawable.flag_th);
		_alphaCodesResIDMap.put("tj", R.drawable.flag_tj);
		_alphaCodesResIDMap.put("tl", R.drawable.flag_tl);
		_alphaCodesResIDMap.put("tm", R.drawable.flag_tm);
		_alphaCodesResIDMap.put("tn", R.drawable.flag_tn);
		_alphaCodesResIDMap.put("to", R.drawable.flag_to);
		_alphaCodesResIDMap.put("tr", R.drawable.flag_tr);
		_alphaCodesResIDMap.put("tt", R.drawable.flag_tt);
		_alphaCodesResIDMap.put("tv", R.drawable.flag_tv);
		_alphaCodesResIDMap.put("tw", R.drawable.flag_tw);
		_alphaCodesResIDMap.put("tz", R.drawable.flag_tz);
		_alphaCodesResIDMap.put("ua", R.drawable.flag_ua);
		_alphaCodesResIDMap.put("ug", R.drawable.flag_ug);
		_alphaCodesResIDMap.put("us", R.drawable.flag_us);
		_alphaCodesResIDMap.put("uy", R.drawable.flag_uy);
		_alphaCodesResIDMap.put("uz", R.drawable.flag_uz);
		_alphaCodesResIDMap.put("va", R.drawable.flag_va);
		_alphaCodesResIDMap.put("vc", R.drawable.flag_vc);
		_alphaCodesResIDMap.put("ve", R.drawable.flag_ve);
		_alphaCodesResIDMap.put("vg", R.drawable.flag_vg);
		_alphaCodesResIDMap.put("vi", R.drawable.flag_vi);
		_alphaCodesResIDMap.put("vn", R.drawable.flag_vn);
		_alphaCodesResIDMap.put("vu", R.drawable.flag_vu);
		_alphaCodesResIDMap.put("ws", R.drawable.flag_ws);
		_alphaCodesResIDMap.put("ye", R.drawable.flag_ye);
		_alphaCodesResIDMap.put("za", R.drawable.flag_za);
		_alphaCodesResIDMap.put("zm", R.drawable.flag_zm);
		// The map is complete once class initialisation finishes, before any static method or
		// constructor of the class can run, so lookups always see every entry.
		_alphaCodesResIDMap.put("zw", R.drawable.flag_zw);
	}

	/**
	 * Maps a country code to a flag drawable, matching case-insensitively by lowercasing with the
	 * English rules, whatever the default locale. Unknown codes, including the empty string, fall
	 * back to flag_def. A null alpha throws NullPointerException, so callers must pass a non-null
	 * code; the constructor never stores null.
	 */
	public static int flagResIdForAlpha(String alpha) {
		// Lowercasing with Locale.ENGLISH matters. Under a Turkish default locale,
		// "IN".toLowerCase() yields a dotless i, which would miss the "in" key and fall through to
		// flag_def.
		Integer resourceID = _alphaCodesResIDMap.get(alpha.toLowerCase(Locale.ENGLISH));
		// The null check comes before unboxing, because unboxing the null returned for a missing
		// key would throw NullPointerException.
		return resourceID != null ? resourceID : R.drawable.flag_def;
	}
	
	/**
	 * The minimum length comes before the maximum in this parameter list, while writeToParcel
	 * writes the maximum first; any caller rebuilding an instance must map them by name, not
	 * position.
	 */
	public CountryInfo(int country_id, String name, String alpha2, String alpha3, String phoneCode, int minPhoneLen, int maxPhoneLen) {
		this._country_id = country_id;
		this._min_phone_len = minPhoneLen;
		this._max_phone_len = maxPhoneLen;
		// A null name or phone code becomes an empty string, so getName and getPhoneCode can be
		// used without null checks.
		this._country_name = (name != null) ? name : "";
		this._phone_code = (phoneCode != null) ? phoneCode : "";
		// Codes are stored lowercased (by the English rules, as in flagResIdForAlpha) so they match
		// the lowercase keys of the flag map and compare consistently; a null code becomes an empty
		// string, which resolves to the default flag.
		this._country_code_alpha2 = (alpha2 != null) ? alpha2.toLowerCase(Locale.ENGLISH) : "";
		this._country_code_alpha3 = (alpha3 != null) ? alpha3.toLowerCase(Locale.ENGLISH) : "";
	}

	/**
	 * Returns the id exactly as passed to the constructor; it is not derived from the codes.
	 */
	public int getID() {
		return _country_id;
	}

	public String getName() {
		return _country_name;
	}

	/**
	 * The flag is resolved on first use rather than in the constructor. For example, an instance
	 * built with alpha2 "RE" stores "re", and the first call looks up "re", gets flag_fr and
	 * caches it; later calls return the cached value without touching the map.
	 */
	public int getFlagResourceID() {
		if (_flagResID == 0) {
			// The stored code is already lowercase, so lowercasing again inside flagResIdForAlpha
			// changes nothing here. An empty code from a null alpha2 resolves to flag_def.
			_flagResID = flagResIdForAlpha(_country_code_alpha2);
		}
		return _flagResID;
	}

	/**
	 * Returns the lowercased code, or an empty string if the constructor was given null.
	 */
	public String getAlpha2() {
		return _country_code_alpha2;
	}

	public String getAlpha3() {
		return _country_code_alpha3;
	}

	public String getPhoneCode() {
		return _phone_code;
	}

	public int getMinPhoneLength() {
		return _min_phone_len;
	}

	public int getMaxPhoneLength() {
		return _max_phone_len;
	}

	/**
	 * Zero tells the Parcel framework that the written contents carry no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the contract with createFromParcel, which reads positionally.
	 * Adding, removing or reordering a field requires the same change there, or every later value
	 * is read into the wrong variable. The flags argument is not used.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_country_code_alpha2);
		dest.writeString(_country_code_alpha3);
		dest.writeInt(_country_id);
		dest.writeString(_country_name);
		dest.writeString(_phone_code);
		dest.writeInt(_max_phone_len);
		dest.writeInt(_min_phone_len);
		// The cached flag ID is written even when it is still zero, so an unresolved instance
		// stays unresolved after transfer and resolves on its first getFlagResourceID call.
		dest.writeInt(_flagResID);
	}

	/**
	 * Android locates the creator of a Parcelable through a public static field named CREATOR, so
	 * this field's name and modifiers must stay as they are.
	 */
	public static final Parcelable.Creator<CountryInfo>	CREATOR	= new Parcelable.Creator<CountryInfo>() {
																		public CountryInfo createFromParcel(Parcel source) {
																			// Reads mirror writeToParcel exactly: alpha2,
																			// alpha3, id, name, phone code, maximum length,
																			// minimum length, then flag ID.
																			String alpha2 = source.readString();
																			String alpha3 = source.readString();
																			int country_id = source.readInt();
																			String name = source.readString();
																			String phoneCode = source.readString();
																			// The maximum is read before the minimum because
																			// that is the write order; the two values are then
																			// passed to the constructor in its own minimum-first
																			// order.
																			int maxPhoneLen = source.readInt();
																			int minPhoneLen = source.readInt();
																			// Going through the constructor reapplies the
																			// null-to-empty and lowercasing rules. The codes
																			// were written already lowercased, so they come back
																			// unchanged.
																			CountryInfo ret = new CountryInfo(country_id, name, alpha2,
																					alpha3, phoneCode, minPhoneLen, maxPhoneLen);
																			// The flag ID is read last, after construction, to
																			// match its last position in the written data.
																			int flagResID = source.readInt();
																			// The private field can be set directly from the
																			// nested creator, so a flag resolved before sending
																			// is restored without repeating the map lookup.
																			ret._flagResID = flagResID;
																			return ret;
																		}

																		// The returned array holds only nulls; the caller
																		// fills its slots with instances from
																		// createFromParcel.
																		public CountryInfo[] newArray(int size) {
																			return new CountryInfo[size];
																		}
																	};
}
