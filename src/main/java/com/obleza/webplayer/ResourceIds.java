/*
 * Collects Android resource references as public static int fields in nested holder classes, which
 * other code reads as ResourceIds.<Holder>.<name>. Seven holders begin with numbered fields set to
 * fixed literals and then list named fields set from R. XmlIds, AttrIds, AnimIds and MipmapIds
 * hold only literals, and IconIds and string hold only R-based names. The JVM initializes each
 * nested class separately, the first time one of its static fields is read, and sets its fields in
 * the order written. No field is final, so every read gets the value the field holds at that
 * moment, and there is no required call order.
 */
package com.obleza.webplayer;

/**
 * 资源ID
 */
public final class ResourceIds {
    /**
     * Holds four literal values and nothing else. The fields are static but not final, so javac
     * does not fold them into callers as compile-time constants. Each caller reads the value
     * stored here at run time, and an assignment to one of these fields from any class changes
     * what every later reader sees.
     */
    public final static class XmlIds{
        /**
         * The numeric suffix follows declaration order, not value. xml1 to xml2 steps the value by
         * 1, but xml2 to xml3 and xml3 to xml4 each step it by 2. So no field's value can be
         * worked out from its neighbour's suffix.
         */
        public static int xml1=2132082688;
        public static int xml2=2132082689;
        public static int xml3=2132082691;
        public static int xml4=2132082693;
    }
    /**
     * Holds 97 numbered literals followed by 31 named fields set from R. Despite the class name,
     * only seven of the named fields read R.string: confirm, download, favorite, history,
     * hotSearchEmpty, retry and suggest. The other 24 read R.drawable. Callers pick the field by
     * its name, so the holder class tells nothing about which R type a value comes from.
     */
    public final static class StringIds{
        /**
         * These fields are not constant variables, so none of them, here or in any other holder,
         * can serve as a switch case label; callers have to compare them with if chains. From
         * string1 to string38 the odd and even suffixes form two climbing runs. For example,
         * string1 is 2131886180 and string3 is 2131886181, while string2 is 2131886436.
         */
        public static int string1=2131886180;
        public static int string2=2131886436;
        public static int string3=2131886181;
        public static int string4=2131886441;
        public static int string5=2131886182;
        public static int string6=2131886442;
        public static int string7=2131886183;
        public static int string8=2131886463;
        public static int string9=2131886184;
        public static int string10=2131886465;
        public static int string11=2131886185;
        public static int string12=2131886466;
        public static int string13=2131886186;
        public static int string14=2131886467;
        public static int string15=2131886187;
        public static int string16=2131886468;
        public static int string17=2131886188;
        public static int string18=2131886469;
        public static int string19=2131886189;
        public static int string20=2131886471;
        public static int string21=2131886190;
        public static int string22=2131886472;
        public static int string23=2131886191;
        public static int string24=2131886473;
        public static int string25=2131886192;
        public static int string26=2131886474;
        public static int string27=2131886193;
        public static int string28=2131886485;
        public static int string29=2131886197;
        public static int string30=2131886491;
        public static int string31=2131886198;
        public static int string32=2131886492;
        public static int string33=2131886199;
        public static int string34=2131886493;
        public static int string35=2131886200;
        public static int string36=2131886495;
        public static int string37=2131886201;
        public static int string38=2131886496;
        /**
         * From here to string41 the lower run continues on consecutive suffixes, 2131886202 up to
         * 2131886204, so the odd/even alternation above no longer holds.
         */
        public static int string39=2131886202;
        public static int string40=2131886203;
        public static int string41=2131886204;
        /**
         * string42 through string45 jump to a separate run, 2131886258 to 2131886268, and the
         * steps between them are not uniform: 7, then 2, then 1.
         */
        public static int string42=2131886258;
        public static int string43=2131886265;
        public static int string44=2131886267;
        public static int string45=2131886268;
        /**
         * From string46 the two-run alternation resumes, but the lower run starts at 2131886109.
         * That is below every value earlier in this class, so the literals are not sorted by
         * suffix or by declaration order.
         */
        public static int string46=2131886109;
        public static int string47=2131886269;
        public static int string48=2131886110;
        public static int string49=2131886270;
        public static int string50=2131886111;
        public static int string51=2131886271;
        public static int string52=2131886113;
        public static int string53=2131886272;
        public static int string54=2131886115;
        public static int string55=2131886273;
        public static int string56=2131886116;
        public static int string57=2131886274;
        public static int string58=2131886117;
        public static int string59=2131886275;
        public static int string60=2131886136;
        public static int string61=2131886277;
        public static int string62=2131886137;
        public static int string63=2131886279;
        public static int string64=2131886138;
        public static int string65=2131886280;
        public static int string66=2131886139;
        public static int string67=2131886282;
        public static int string68=2131886140;
        public static int string69=2131886283;
        public static int string70=2131886142;
        public static int string71=2131886284;
        public static int string72=2131886143;
        public static int string73=2131886286;
        public static int string74=2131886147;
        public static int string75=2131886325;
        public static int string76=2131886148;
        public static int string77=2131886326;
        public static int string78=2131886149;
        public static int string79=2131886327;
        public static int string80=2131886151;
        public static int string81=2131886328;
        public static int string82=2131886152;
        public static int string83=2131886394;
        public static int string84=2131886172;
        public static int string85=2131886395;
        public static int string86=2131886173;
        public static int string87=2131886412;
        public static int string88=2131886175;
        public static int string89=2131886413;
        public static int string90=2131886176;
        public static int string91=2131886423;
        public static int string92=2131886177;
        public static int string93=2131886425;
        public static int string94=2131886178;
        public static int string95=2131886426;
        public static int string96=2131886179;
        /**
         * This is the last numbered literal. Everything after it is assigned from R in the same
         * class initializer, after all 97 literals, in textual order.
         */
        public static int string97=2131886427;
        // ---- semantic names read by the screens (point at R) ----
        public static int bgInactive = R.drawable.bg_download_inactive;
        public static int bgNormal = R.drawable.bg_record_normal;
        public static int bgPreparing = R.drawable.bg_download_preparing;
        public static int bgSelected = R.drawable.bg_record_selected;
        public static int bgSourceNormal = R.drawable.bg_source_normal;
        public static int bgSourceSelected = R.drawable.bg_source_selected;
        public static int bgWaiting = R.drawable.bg_download_waiting;
        /**
         * Reads R.string.confirm. This is a different entry from StyleIds.confirm, which reads
         * R.string.download_confirm, so the two fields can hold different text even though they
         * share a name.
         */
        public static int confirm = R.string.confirm;
        /**
         * Reads R.string.me_download. IconIds.download has the same field name but reads
         * R.drawable.ic_me_download, so the holder class in the access path decides whether the
         * caller gets text or an image.
         */
        public static int download = R.string.me_download;
        /**
         * downloadFailed, downloadFinished, downloadRunning and downloadWaiting each read their
         * own R.drawable icon. Adding a download state needs a new field here, because no lookup
         * in this class maps a state to an icon.
         */
        public static int downloadFailed = R.drawable.ic_download_failed;
        public static int downloadFinished = R.drawable.ic_download_finished;
        public static int downloadRunning = R.drawable.ic_download_running;
        public static int downloadWaiting = R.drawable.ic_download_waiting;
        /**
         * Reads an R.drawable entry although the field sits in StringIds. It sits apart from the
         * episode text colours, which ColorIds reads as episodeTitleNormal and
         * episodeTitlePlaying.
         */
        public static int episodePlaying = R.drawable.ic_episode_playing;
        /**
         * favorite, history and suggest each read a me_ prefixed R.string entry. IconIds has
         * drawable fields with the same three names.
         */
        public static int favorite = R.string.me_favorite;
        public static int history = R.string.me_history;
        /**
         * Reads R.string.hot_search_empty. This is the only field in this class whose R name has
         * no matching drawable or duplicate elsewhere in ResourceIds.
         */
        public static int hotSearchEmpty = R.string.hot_search_empty;
        /**
         * ic_selected, iconChecked and selectedIcon all read R.drawable.ic_selected, and so does
         * DrawableIds.ic_selected. Pointing one of these fields at another drawable changes only
         * the code that reads that field name; the others keep ic_selected.
         */
        public static int ic_selected = R.drawable.ic_selected;
        /**
         * ic_unselected, iconUnchecked and unselectedIcon all read R.drawable.ic_unselected. This
         * mirrors the selected trio, so changing the unselected look for every caller means
         * editing all three fields, or the drawable itself.
         */
        public static int ic_unselected = R.drawable.ic_unselected;
        public static int iconChecked = R.drawable.ic_selected;
        public static int iconUnchecked = R.drawable.ic_unselected;
        /**
         * radioNormal and radioSelected read two separate R.drawable backgrounds, so a caller
         * swaps between them to show selection; neither field holds a state-list choice by itself.
         */
        public static int radioNormal = R.drawable.bg_radio_normal;
        public static int radioSelected = R.drawable.bg_radio_selected;
        /**
         * rankFirst, rankSecond and rankThird each have their own drawable, and rankOther covers
         * every other position. Choosing among the four by rank is left to the caller, since this
         * class only holds the ids.
         */
        public static int rankFirst = R.drawable.rank_first;
        public static int rankOther = R.drawable.rank_other;
        public static int rankSecond = R.drawable.rank_second;
        public static int rankThird = R.drawable.rank_third;
        /**
         * Reads R.string.retry, the same R entry as StyleIds.retry, so both fields hold equal
         * values.
         */
        public static int retry = R.string.retry;
        public static int selectedIcon = R.drawable.ic_selected;
        /**
         * Reads R.string.me_suggest. IconIds.suggest reads the drawable of the same short name.
         */
        public static int suggest = R.string.me_suggest;
        public static int unselectedIcon = R.drawable.ic_unselected;
        // ---- end of semantic names ----
    }
    /**
     * Holds 101 numbered literals, layoutRes101 down to layoutRes1, and then 43 fields set from
     * R.layout. The literals are not declared in strict descending order: layoutRes90 comes before
     * layoutRes91. This has no effect, because each static int is assigned independently and none
     * reads another.
     */
    public final static class LayoutResIds{
        /**
         * Values alternate between a higher run (for example layoutRes101 is 2131558552 and
         * layoutRes99 is 2131558551) and a lower run (layoutRes100 is 2131558484). So adjacent
         * suffixes are not adjacent values.
         */
        public static int layoutRes101=2131558552;
        public static int layoutRes100=2131558484;
        public static int layoutRes99=2131558551;
        public static int layoutRes98=2131558483;
        public static int layoutRes97=2131558550;
        public static int layoutRes96=2131558451;
        public static int layoutRes95=2131558549;
        public static int layoutRes94=2131558450;
        public static int layoutRes93=2131558548;
        public static int layoutRes92=2131558449;
        public static int layoutRes90=2131558448;
        public static int layoutRes91=2131558547;
        public static int layoutRes89=2131558546;
        public static int layoutRes88=2131558447;
        public static int layoutRes87=2131558545;
        public static int layoutRes86=2131558446;
        public static int layoutRes85=2131558544;
        public static int layoutRes84=2131558445;
        public static int layoutRes83=2131558543;
        public static int layoutRes82=2131558444;
        public static int layoutRes81=2131558542;
        public static int layoutRes80=2131558443;
        public static int layoutRes79=2131558541;
        public static int layoutRes78=2131558442;
        public static int layoutRes77=2131558540;
        public static int layoutRes76=2131558441;
        public static int layoutRes75=2131558539;
        public static int layoutRes74=2131558440;
        public static int layoutRes73=2131558538;
        public static int layoutRes72=2131558439;
        public static int layoutRes71=2131558537;
        public static int layoutRes70=2131558438;
        public static int layoutRes69=2131558536;
        public static int layoutRes68=2131558437;
        public static int layoutRes67=2131558535;
        public static int layoutRes66=2131558436;
        public static int layoutRes65=2131558534;
        public static int layoutRes64=2131558435;
        public static int layoutRes63=2131558531;
        public static int layoutRes62=2131558434;
        public static int layoutRes61=2131558530;
        public static int layoutRes60=2131558433;
        public static int layoutRes59=2131558529;
        public static int layoutRes58=2131558432;
        public static int layoutRes57=2131558528;
        public static int layoutRes56=2131558431;
        public static int layoutRes55=2131558527;
        public static int layoutRes54=2131558430;
        public static int layoutRes53=2131558526;
        public static int layoutRes52=2131558429;
        public static int layoutRes51=2131558525;
        public static int layoutRes50=2131558428;
        public static int layoutRes49=2131558524;
        /**
         * layoutRes48 and layoutRes47 break the alternation, holding consecutive values of the
         * higher run, 2131558523 and 2131558522.
         */
        public static int layoutRes48=2131558523;
        public static int layoutRes47=2131558522;
        /**
         * From layoutRes46 down to layoutRes34, the even suffixes use a third run starting at
         * 2131558653, above every earlier value in this class.
         */
        public static int layoutRes46=2131558653;
        public static int layoutRes45=2131558521;
        public static int layoutRes44=2131558652;
        public static int layoutRes43=2131558520;
        public static int layoutRes42=2131558651;
        public static int layoutRes41=2131558519;
        public static int layoutRes40=2131558650;
        public static int layoutRes39=2131558518;
        public static int layoutRes38=2131558649;
        public static int layoutRes37=2131558517;
        public static int layoutRes36=2131558648;
        public static int layoutRes35=2131558516;
        public static int layoutRes34=2131558647;
        public static int layoutRes33=2131558515;
        public static int layoutRes32=2131558568;
        public static int layoutRes31=2131558514;
        public static int layoutRes30=2131558567;
        public static int layoutRes29=2131558513;
        public static int layoutRes28=2131558566;
        public static int layoutRes27=2131558499;
        public static int layoutRes26=2131558565;
        public static int layoutRes25=2131558498;
        public static int layoutRes24=2131558564;
        public static int layoutRes23=2131558497;
        public static int layoutRes22=2131558563;
        public static int layoutRes21=2131558495;
        public static int layoutRes20=2131558562;
        public static int layoutRes19=2131558494;
        public static int layoutRes18=2131558561;
        public static int layoutRes17=2131558493;
        public static int layoutRes16=2131558560;
        public static int layoutRes15=2131558492;
        public static int layoutRes14=2131558559;
        public static int layoutRes13=2131558491;
        public static int layoutRes12=2131558558;
        public static int layoutRes11=2131558490;
        public static int layoutRes10=2131558557;
        public static int layoutRes9=2131558489;
        public static int layoutRes8=2131558556;
        public static int layoutRes7=2131558488;
        public static int layoutRes6=2131558555;
        public static int layoutRes5=2131558487;
        public static int layoutRes4=2131558554;
        public static int layoutRes3=2131558486;
        public static int layoutRes2=2131558553;
        public static int layoutRes1=2131558485;
        // ---- semantic names read by the screens (point at R) ----
        public static int activity_add_network_video = R.layout.activity_add_network_video;
        public static int activity_common_problem = R.layout.activity_common_problem;
        public static int activity_download_episode = R.layout.activity_download_episode;
        public static int activity_download_player = R.layout.activity_download_player;
        /**
         * dialogLoadingConfirm and dialogVideoInfo give the layouts. The dialog styles for the
         * same screens are read separately, as StyleIds.loadingConfirmDialog and
         * StyleIds.videoInfoDialog.
         */
        public static int dialogLoadingConfirm = R.layout.dialog_loading_confirm;
        public static int dialogVideoInfo = R.layout.dialog_video_info;
        /**
         * The style for this layout is read as DimenIds.cast_screen_dialog, in a different holder
         * class from the layout.
         */
        public static int dialog_cast_screen = R.layout.dialog_cast_screen;
        /**
         * The style for this layout is read as DimenIds.upgrade_dialog, and its width dimension as
         * DrawableIds.upgrade_dialog_width.
         */
        public static int dialog_upgrade = R.layout.dialog_upgrade;
        public static int fragmentDownloadAlbum = R.layout.fragment_download_album;
        public static int fragmentDownloading = R.layout.fragment_downloading;
        public static int fragmentHotSearch = R.layout.fragment_hot_search;
        public static int fragmentMe = R.layout.fragment_me;
        public static int fragment_category = R.layout.fragment_category;
        public static int fragment_decode_setting = R.layout.fragment_decode_setting;
        /**
         * itemDownloadFinished, itemDownloadSource and itemDownloading each read a separate
         * list-row layout. A row that will be passed to an adapter has to use the layout whose
         * view ids the adapter looks up.
         */
        public static int itemDownloadFinished = R.layout.item_download_finished;
        public static int itemDownloadSource = R.layout.item_download_source;
        public static int itemDownloading = R.layout.item_downloading;
        public static int itemEpisodeGrid = R.layout.item_episode_grid;
        public static int itemEpisodeGroup = R.layout.item_episode_group;
        public static int itemEpisodeList = R.layout.item_episode_list;
        public static int itemFullScreenSource = R.layout.item_full_screen_source;
        public static int itemHomeBanner = R.layout.item_home_banner;
        public static int itemHomeSection = R.layout.item_home_section;
        public static int itemHomeVideo = R.layout.item_home_video;
        public static int itemHotSearch = R.layout.item_hot_search;
        public static int itemLocalVideo = R.layout.item_local_video;
        public static int itemMe = R.layout.item_me;
        public static int itemMore = R.layout.item_more;
        public static int itemNetVideo = R.layout.item_net_video;
        public static int itemRadio = R.layout.item_radio;
        public static int itemSearchResult = R.layout.item_search_result;
        /**
         * itemSuggestExtra, itemSuggestLink and itemSuggestText read three separate row layouts.
         * The view ids tvSuggestLinkMsg, tvSuggestLinkTime, tvSuggestMsg and tvSuggestTime in
         * IdIds are separate entries, so the link and plain rows have their own ids.
         */
        public static int itemSuggestExtra = R.layout.item_suggest_extra;
        public static int itemSuggestLink = R.layout.item_suggest_link;
        public static int itemSuggestText = R.layout.item_suggest_text;
        public static int itemThemeDetail = R.layout.item_theme_detail;
        public static int itemVideoRecord = R.layout.item_video_record;
        public static int itemWebPlay = R.layout.item_web_play;
        public static int item_history_search = R.layout.item_history_search;
        /**
         * The field name reverses the order of the R name: it reads R.layout.dialog_video_episode.
         * The matching theme is DimenIds.episodeDialogTheme.
         */
        public static int videoEpisodeDialog = R.layout.dialog_video_episode;
        /**
         * view_load_more and view_load_more_alt are two separate layouts. The load-more view ids
         * in IdIds, such as load_more_loading_view, are found in a view only if that view was
         * inflated from a layout that declares them.
         */
        public static int view_load_more = R.layout.view_load_more;
        public static int view_load_more_alt = R.layout.view_load_more_alt;
        public static int view_movie_info = R.layout.view_movie_info;
        public static int view_shimmer = R.layout.view_shimmer;
        // ---- end of semantic names ----
    }
    /**
     * Holds three literals that equal the three elements of StyleableIds.styleableAttrs, in the
     * same order.
     */
    public final static class AttrIds{
        public static int attr1 =2130969021;
        public static int attr2 =2130969202;
        public static int attr3 =2130969897;
    }
    /**
     * Holds an attribute array and three positions into it. The array is its own literal and does
     * not reference AttrIds, so assigning a new value to AttrIds.attr1 leaves styleableAttrs[0]
     * unchanged, and the reverse is also true.
     */
    public final static class StyleableIds{
        /**
         * One array is created when StyleableIds is first initialized and shared by every reader.
         * Its elements can be overwritten through this reference, and the change is then seen by
         * all callers.
         */
        public static int[] styleableAttrs={2130969021,2130969202,2130969897};
        /**
         * The three index fields are positions in styleableAttrs. For example,
         * styleableAttrs[zeroIndex] is 2130969021, equal to AttrIds.attr1; firstIndex gives
         * 2130969202, equal to attr2; and secondIndex gives 2130969897, equal to attr3. Any index
         * outside 0 to 2 throws ArrayIndexOutOfBoundsException.
         */
        public static int zeroIndex=0;
        public static int firstIndex=1;
        public static int secondIndex=2;
    }
    /**
     * Holds 145 numbered literals, drawable145 down to drawable1, and then ten fields set from R.
     * Only bg_shimmer, ic_selected and ic_unselected of those ten read R.drawable; the other seven
     * read R.dimen.
     */
    public final static class DrawableIds{
        /**
         * The literals cycle through three runs. For example, drawable145 is 2131231228,
         * drawable144 is 2131231091 and drawable143 is 2131231007, and each run climbs as the
         * suffix falls. So a neighbour's value cannot be derived from a suffix.
         */
        public static int drawable145=2131231228;
        public static int drawable144=2131231091;
        public static int drawable143=2131231007;
        public static int drawable142=2131231227;
        public static int drawable141=2131231067;
        public static int drawable140=2131231006;
        public static int drawable139=2131231226;
        public static int drawable138=2131231066;
        public static int drawable137=2131231005;
        public static int drawable136=2131231225;
        public static int drawable135=2131231065;
        public static int drawable134=2131231002;
        public static int drawable133=2131231224;
        public static int drawable132=2131231064;
        public static int drawable131=2131231001;
        public static int drawable130=2131231223;
        public static int drawable129=2131231063;
        public static int drawable128=2131231000;
        public static int drawable127=2131231222;
        public static int drawable126=2131231062;
        public static int drawable125=2131230999;
        public static int drawable124=2131231221;
        public static int drawable123=2131231061;
        public static int drawable122=2131230998;
        public static int drawable121=2131231220;
        public static int drawable120=2131231060;
        public static int drawable119=2131230997;
        public static int drawable118=2131231219;
        public static int drawable117=2131231059;
        public static int drawable116=2131230994;
        public static int drawable115=2131231218;
        public static int drawable114=2131231058;
        public static int drawable113=2131230993;
        public static int drawable112=2131231217;
        public static int drawable111=2131231057;
        public static int drawable110=2131230992;
        public static int drawable109=2131231216;
        public static int drawable108=2131231056;
        public static int drawable107=2131230991;
        public static int drawable106=2131231215;
        public static int drawable105=2131231055;
        public static int drawable104=2131230984;
        public static int drawable103=2131231214;
        public static int drawable102=2131231054;
        public static int drawable101=2131230982;
        public static int drawable100=2131231213;
        public static int drawable99=2131231053;
        public static int drawable98=2131230981;
        public static int drawable97=2131231211;
        public static int drawable96=2131231052;
        public static int drawable95=2131230980;
        public static int drawable94=2131231210;
        public static int drawable93=2131231051;
        public static int drawable92=2131230979;
        public static int drawable91=2131231209;
        public static int drawable90=2131231050;
        public static int drawable89=2131230978;
        public static int drawable88=2131231208;
        public static int drawable87=2131231049;
        public static int drawable86=2131230975;
        public static int drawable85=2131231207;
        public static int drawable84=2131231048;
        public static int drawable83=2131230888;
        public static int drawable82=2131231206;
        public static int drawable81=2131231047;
        public static int drawable80=2131230887;
        public static int drawable79=2131231205;
        public static int drawable78=2131231046;
        public static int drawable77=2131230886;
        public static int drawable76=2131231204;
        public static int drawable75=2131231045;
        public static int drawable74=2131230852;
        public static int drawable73=2131231203;
        public static int drawable72=2131231044;
        public static int drawable71=2131230851;
        public static int drawable70=2131231202;
        public static int drawable69=2131231043;
        public static int drawable68=2131230850;
        public static int drawable67=2131231201;
        public static int drawable66=2131231042;
        public static int drawable65=2131231200;
        public static int drawable64=2131231041;
        public static int drawable63=2131231197;
        public static int drawable62=2131231040;
        public static int drawable61=2131231196;
        public static int drawable60=2131231039;
        public static int drawable59=2131231194;
        public static int drawable58=2131231037;
        public static int drawable57=2131231192;
        public static int drawable56=2131231036;
        public static int drawable55=2131231191;
        public static int drawable54=2131231035;
        public static int drawable53=2131231190;
        public static int drawable52=2131231034;
        public static int drawable51=2131231189;
        public static int drawable50=2131231033;
        public static int drawable49=2131231188;
        public static int drawable48=2131231032;
        public static int drawable47=2131231187;
        public static int drawable46=2131231031;
        public static int drawable45=2131231243;
        public static int drawable44=2131231186;
        public static int drawable43=2131231030;
        public static int drawable42=2131231242;
        public static int drawable41=2131231185;
        public static int drawable40=2131231029;
        public static int drawable39=2131231241;
        public static int drawable38=2131231184;
        public static int drawable37=2131231024;
        public static int drawable36=2131231240;
        public static int drawable35=2131231183;
        public static int drawable34=2131231023;
        public static int drawable33=2131231239;
        public static int drawable32=2131231182;
        public static int drawable31=2131231022;
        public static int drawable30=2131231238;
        public static int drawable29=2131231181;
        public static int drawable28=2131231021;
        public static int drawable27=2131231237;
        public static int drawable26=2131231103;
        public static int drawable25=2131231020;
        public static int drawable24=2131231236;
        public static int drawable23=2131231102;
        public static int drawable22=2131231019;
        public static int drawable21=2131231235;
        public static int drawable20=2131231101;
        public static int drawable19=2131231015;
        public static int drawable18=2131231234;
        public static int drawable17=2131231100;
        public static int drawable16=2131231013;
        public static int drawable15=2131231233;
        public static int drawable14=2131231098;
        public static int drawable13=2131231012;
        public static int drawable12=2131231232;
        public static int drawable11=2131231095;
        public static int drawable10=2131231011;
        public static int drawable9=2131231231;
        public static int drawable8=2131231094;
        public static int drawable7=2131231010;
        public static int drawable6=2131231230;
        public static int drawable5=2131231093;
        public static int drawable4=2131231009;
        public static int drawable3=2131231229;
        public static int drawable2=2131231092;
        public static int drawable1=2131231008;
        // ---- semantic names read by the screens (point at R) ----
        public static int bg_shimmer = R.drawable.bg_shimmer;
        /**
         * ic_selected and ic_unselected repeat values that StringIds also holds under six field
         * names. Both holder classes read the same R entries, so either can be used without
         * changing the result.
         */
        public static int ic_selected = R.drawable.ic_selected;
        public static int ic_unselected = R.drawable.ic_unselected;
        /**
         * indicatorHeight, indicatorSpacing and indicatorWidth hold R.dimen ids, not sizes in
         * pixels. A size exists only when a caller resolves the id against Resources, which
         * applies the device density.
         */
        public static int indicatorHeight = R.dimen.indicator_height;
        public static int indicatorSpacing = R.dimen.indicator_spacing;
        public static int indicatorWidth = R.dimen.indicator_width;
        /**
         * itemSpacing, itemWidthLarge and pageMargin read R.dimen entries with a banner_ prefix,
         * although the field names leave it out. Searching the dimension XML needs the banner_
         * names.
         */
        public static int itemSpacing = R.dimen.banner_item_spacing;
        public static int itemWidthLarge = R.dimen.banner_item_width_large;
        public static int pageMargin = R.dimen.banner_page_margin;
        /**
         * Reads R.dimen.upgrade_dialog_width, an id that is resolved to a width only at run time,
         * for the layout read as LayoutResIds.dialog_upgrade.
         */
        public static int upgrade_dialog_width = R.dimen.upgrade_dialog_width;
        // ---- end of semantic names ----
    }
    /**
     * Holds 41 numbered literals and 18 fields set from R.color. Several named fields share one R
     * entry, so editing that one colour resource changes every field that reads it.
     */
    public final static class ColorIds{
        /**
         * color41 down to color19 hold consecutive values from 2131099723 to 2131099701. Within
         * that range, colorN equals 2131099701 plus (N minus 19); for example color30 is
         * 2131099712. The formula does not hold for color18 and below: color18 is 2131099688.
         */
        public static int color41=2131099723;
        public static int color40=2131099722;
        public static int color39=2131099721;
        public static int color38=2131099720;
        public static int color37=2131099719;
        public static int color36=2131099718;
        public static int color35=2131099717;
        public static int color34=2131099716;
        public static int color33=2131099715;
        public static int color32=2131099714;
        public static int color31=2131099713;
        public static int color30=2131099712;
        public static int color29=2131099711;
        public static int color28=2131099710;
        public static int color27=2131099709;
        public static int color26=2131099708;
        public static int color25=2131099707;
        public static int color24=2131099706;
        public static int color23=2131099705;
        public static int color22=2131099704;
        public static int color21=2131099703;
        public static int color20=2131099702;
        public static int color19=2131099701;
        public static int color18=2131099688;
        public static int color17=2131099687;
        /**
         * color16 drops to 2131099648, and color15 to color10 jump to a higher run starting at
         * 2131100489. color9 to color1 then return to consecutive values from 2131099738 down
         * through 2131099731 to 2131099724.
         */
        public static int color16=2131099648;
        public static int color15=2131100489;
        public static int color14=2131100486;
        public static int color13=2131100485;
        public static int color12=2131100472;
        public static int color11=2131100471;
        public static int color10=2131100470;
        public static int color9=2131099738;
        public static int color8=2131099731;
        public static int color7=2131099730;
        public static int color6=2131099729;
        public static int color5=2131099728;
        public static int color4=2131099727;
        public static int color3=2131099726;
        public static int color2=2131099725;
        public static int color1=2131099724;
        // ---- semantic names read by the screens (point at R) ----
        public static int colorAccent = R.color.color_accent;
        public static int colorError = R.color.core_status_error;
        public static int colorIndicatorNormal = R.color.indicator_normal;
        public static int colorMuted = R.color.color_muted;
        public static int colorNormal = R.color.color_normal;
        public static int colorSelected = R.color.color_selected;
        public static int colorText = R.color.core_status_text;
        public static int colorUpdate = R.color.color_update;
        /**
         * deleteActive and text_enabled both read R.color.core_delete_enabled. Giving either field
         * another colour splits the two without affecting the other.
         */
        public static int deleteActive = R.color.core_delete_enabled;
        /**
         * deleteInactive, disabled and text_disabled all read R.color.core_disabled. Changing that
         * one resource changes all three, while reassigning one field here changes only its
         * readers.
         */
        public static int deleteInactive = R.color.core_disabled;
        public static int disabled = R.color.core_disabled;
        /**
         * episodeTitleNormal and episodeTitlePlaying read two separate entries, so the playing
         * state is shown by switching which of the two fields a caller reads.
         */
        public static int episodeTitleNormal = R.color.episode_title_normal;
        public static int episodeTitlePlaying = R.color.episode_title_playing;
        /**
         * Reads R.color.episode_bar_color. The bar's size is read from R.dimen as
         * DimenIds.episode_bar_height and DimenIds.episode_bar_width.
         */
        public static int episode_bar_color = R.color.episode_bar_color;
        public static int highlight = R.color.highlight;
        public static int movie_info_value = R.color.movie_info_value;
        public static int text_disabled = R.color.core_disabled;
        public static int text_enabled = R.color.core_delete_enabled;
        // ---- end of semantic names ----
    }
    /**
     * Holds seven literals. anim1 to anim5 are consecutive, 2130771980 to 2130771984, so animN
     * equals 2130771979 plus N for N from 1 to 5. anim6 (2130772004) and anim7 (2130772020) fall
     * outside that formula.
     */
    public final static class AnimIds{
        public static int anim7=2130772020;
        public static int anim6=2130772004;
        public static int anim5=2130771984;
        public static int anim4=2130771983;
        public static int anim3=2130771982;
        public static int anim2=2130771981;
        public static int anim1=2130771980;
    }
    /**
     * Holds 444 numbered literals, id444 down to id1, and then named fields set from R.id. The
     * literals are declared in falling suffix order, but their values rise and fall in short runs,
     * so neither suffix nor position predicts a value.
     */
    public final static class IdIds{
        /**
         * For example, id444 is 2131362974 and id436 is 2131361957, a drop of 1017 within nine
         * suffixes. id435 is back up at 2131362973.
         */
        public static int id444=2131362974;
        public static int id443=2131362885;
        public static int id442=2131362821;
        public static int id441=2131362755;
        public static int id440=2131362555;
        public static int id439=2131362337;
        public static int id438=2131362257;
        public static int id437=2131362180;
        public static int id436=2131361957;
        public static int id435=2131362973;
        public static int id434=2131362884;
        public static int id433=2131362819;
        public static int id432=2131362754;
        public static int id431=2131362554;
        public static int id430=2131362336;
        public static int id429=2131362256;
        public static int id428=2131362178;
        public static int id427=2131361949;
        public static int id426=2131362972;
        public static int id425=2131362883;
        public static int id424=2131362818;
        public static int id423=2131362752;
        public static int id422=2131362553;
        public static int id421=2131362334;
        public static int id420=2131362255;
        public static int id419=2131362169;
        public static int id418=2131361948;
        public static int id417=2131362971;
        public static int id416=2131362882;
        public static int id415=2131362817;
        public static int id414=2131362751;
        public static int id413=2131362549;
        public static int id412=2131362333;
        public static int id411=2131362254;
        public static int id410=2131362168;
        public static int id409=2131361947;
        public static int id408=2131362970;
        public static int id407=2131362881;
        public static int id406=2131362816;
        public static int id405=2131362749;
        public static int id404=2131362543;
        public static int id403=2131362330;
        public static int id402=2131362253;
        public static int id401=2131362167;
        public static int id400=2131361945;
        public static int id399=2131362969;
        public static int id398=2131362880;
        public static int id397=2131362815;
        public static int id396=2131362748;
        public static int id395=2131362542;
        public static int id394=2131362329;
        public static int id393=2131362252;
        public static int id392=2131362166;
        public static int id391=2131361944;
        public static int id390=2131362960;
        public static int id389=2131362878;
        public static int id388=2131362814;
        public static int id387=2131362745;
        public static int id386=2131362541;
        public static int id385=2131362327;
        public static int id384=2131362251;
        public static int id383=2131362164;
        public static int id382=2131361943;
        public static int id381=2131362957;
        public static int id380=2131362877;
        public static int id379=2131362813;
        public static int id378=2131362742;
        public static int id377=2131362540;
        public static int id376=2131362326;
        public static int id375=2131362250;
        public static int id374=2131362162;
        public static int id373=2131361942;
        public static int id372=2131362956;
        public static int id371=2131362875;
        public static int id370=2131362812;
        public static int id369=2131362741;
        public static int id368=2131362535;
        public static int id367=2131362325;
        public static int id366=2131362249;
        public static int id365=2131362142;
        public static int id364=2131361941;
        public static int id363=2131362955;
        public static int id362=2131362873;
        public static int id361=2131362811;
        public static int id360=2131362709;
        public static int id359=2131362534;
        public static int id358=2131362324;
        public static int id357=2131362248;
        public static int id356=2131362087;
        public static int id355=2131361940;
        public static int id354=2131362954;
        public static int id353=2131362870;
        public static int id352=2131362810;
        public static int id351=2131362707;
        public static int id350=2131362522;
        public static int id349=2131362323;
        public static int id348=2131362247;
        public static int id347=2131362086;
        public static int id346=2131361939;
        public static int id345=2131362953;
        public static int id344=2131362869;
        public static int id343=2131362809;
        public static int id342=2131362706;
        public static int id341=2131362521;
        public static int id340=2131362322;
        public static int id339=2131362246;
        public static int id338=2131362085;
        public static int id337=2131361938;
        public static int id336=2131362952;
        public static int id335=2131362868;
        public static int id334=2131362808;
        public static int id333=2131362705;
        public static int id332=2131362520;
        public static int id331=2131362321;
        public static int id330=2131362245;
        public static int id329=2131362084;
        public static int id328=2131361937;
        public static int id327=2131362951;
        public static int id326=2131362867;
        public static int id325=2131362807;
        public static int id324=2131362704;
        public static int id323=2131362519;
        public static int id322=2131362320;
        public static int id321=2131362244;
        public static int id320=2131362083;
        public static int id319=2131361936;
        public static int id318=2131362950;
        public static int id317=2131362866;
        public static int id316=2131362806;
        public static int id315=2131362703;
        public static int id314=2131362502;
        public static int id313=2131362319;
        public static int id312=2131362243;
        public static int id311=2131362082;
        public static int id310=2131361935;
        public static int id309=2131362948;
        public static int id308=2131362864;
        public static int id307=2131362805;
        public static int id306=2131362697;
        public static int id305=2131362501;
        public static int id304=2131362318;
        public static int id303=2131362242;
        public static int id302=2131362080;
        public static int id301=2131361934;
        public static int id300=2131362947;
        public static int id299=2131362863;
        public static int id298=2131362804;
        public static int id297=2131362671;
        public static int id296=2131362484;
        public static int id295=2131362317;
        public static int id294=2131362241;
        public static int id293=2131362079;
        public static int id292=2131361933;
        public static int id291=2131362946;
        public static int id290=2131362862;
        public static int id289=2131362803;
        public static int id288=2131362670;
        public static int id287=2131362480;
        public static int id286=2131362312;
        public static int id285=2131362240;
        public static int id284=2131362078;
        public static int id283=2131361932;
        public static int id282=2131362945;
        public static int id281=2131362861;
        public static int id280=2131362802;
        public static int id279=2131362669;
        public static int id278=2131362479;
        public static int id277=2131362310;
        public static int id276=2131362239;
        public static int id275=2131362077;
        public static int id274=2131361930;
        public static int id273=2131362944;
        public static int id272=2131362860;
        public static int id271=2131362801;
        public static int id270=2131362662;
        public static int id269=2131362435;
        public static int id268=2131362308;
        public static int id267=2131362238;
        public static int id266=2131362067;
        public static int id265=2131361920;
        public static int id264=2131362943;
        public static int id263=2131362859;
        public static int id262=2131362800;
        public static int id261=2131362661;
        public static int id260=2131362434;
        public static int id259=2131362307;
        public static int id258=2131362237;
        public static int id257=2131362052;
        public static int id256=2131361913;
        public static int id255=2131362942;
        public static int id254=2131362858;
        public static int id253=2131362799;
        public static int id252=2131362660;
        public static int id251=2131362422;
        public static int id250=2131362305;
        public static int id249=2131362236;
        public static int id248=2131362051;
        public static int id247=2131361905;
        public static int id246=2131362941;
        public static int id245=2131362856;
        public static int id244=2131362798;
        public static int id243=2131362659;
        public static int id242=2131362396;
        public static int id241=2131362304;
        public static int id240=2131362235;
        public static int id239=2131362050;
        public static int id238=2131361900;
        public static int id237=2131362939;
        public static int id236=2131362855;
        public static int id235=2131362797;
        public static int id234=2131362643;
        public static int id233=2131362395;
        public static int id232=2131362303;
        public static int id231=2131362234;
        public static int id230=2131362049;
        public static int id229=2131361890;
        public static int id228=2131362938;
        public static int id227=2131362854;
        public static int id226=2131362795;
        public static int id225=2131362635;
        public static int id224=2131362394;
        public static int id223=2131362302;
        public static int id222=2131362233;
        public static int id221=2131362048;
        public static int id220=2131361889;
        public static int id219=2131362937;
        public static int id218=2131362853;
        public static int id217=2131362793;
        public static int id216=2131362634;
        public static int id215=2131362391;
        public static int id214=2131362301;
        public static int id213=2131362232;
        public static int id212=2131362047;
        public static int id211=2131361872;
        public static int id210=2131362936;
        public static int id209=2131362852;
        public static int id208=2131362792;
        public static int id207=2131362625;
        public static int id206=2131362390;
        public static int id205=2131362300;
        public static int id204=2131362231;
        public static int id203=2131362046;
        public static int id202=2131362935;
        public static int id201=2131362851;
        public static int id200=2131362791;
        public static int id199=2131362624;
        public static int id198=2131362385;
        public static int id197=2131362299;
        public static int id196=2131362230;
        public static int id195=2131362045;
        public static int id194=2131362928;
        public static int id193=2131362850;
        public static int id192=2131362790;
        public static int id191=2131362623;
        public static int id190=2131362384;
        public static int id189=2131362297;
        public static int id188=2131362229;
        public static int id187=2131362044;
        public static int id186=2131362927;
        public static int id185=2131362849;
        public static int id184=2131362789;
        public static int id183=2131362622;
        public static int id182=2131362383;
        public static int id181=2131362296;
        public static int id180=2131362227;
        public static int id179=2131362043;
        public static int id178=2131362926;
        public static int id177=2131362848;
        public static int id176=2131362788;
        public static int id175=2131362621;
        public static int id174=2131362382;
        public static int id173=2131362295;
        public static int id172=2131362221;
        public static int id171=2131362035;
        public static int id170=2131362925;
        public static int id169=2131362847;
        public static int id168=2131362787;
        public static int id167=2131362620;
        public static int id166=2131362381;
        public static int id165=2131362294;
        public static int id164=2131362211;
        public static int id163=2131362034;
        public static int id162=2131362923;
        public static int id161=2131362846;
        public static int id160=2131362786;
        public static int id159=2131362617;
        public static int id158=2131362380;
        public static int id157=2131362293;
        public static int id156=2131362210;
        public static int id155=2131362033;
        public static int id154=2131362922;
        public static int id153=2131362845;
        public static int id152=2131362785;
        public static int id151=2131362606;
        public static int id150=2131362379;
        public static int id149=2131362292;
        public static int id148=2131362209;
        public static int id147=2131362032;
        public static int id146=2131362917;
        public static int id145=2131362844;
        public static int id144=2131362784;
        public static int id143=2131362592;
        public static int id142=2131362374;
        public static int id141=2131362291;
        public static int id140=2131362208;
        public static int id139=2131362031;
        public static int id138=2131362916;
        public static int id137=2131362842;
        public static int id136=2131362783;
        public static int id135=2131362591;
        public static int id134=2131362373;
        public static int id133=2131362290;
        public static int id132=2131362204;
        public static int id131=2131362030;
        public static int id130=2131362915;
        public static int id129=2131362841;
        public static int id128=2131362782;
        public static int id127=2131362590;
        public static int id126=2131362370;
        public static int id125=2131362288;
        public static int id124=2131362203;
        public static int id123=2131362029;
        public static int id122=2131362914;
        public static int id121=2131362840;
        public static int id120=2131362781;
        public static int id119=2131362589;
        public static int id118=2131362369;
        public static int id117=2131362287;
        public static int id116=2131362202;
        public static int id115=2131362028;
        public static int id114=2131362913;
        public static int id113=2131362839;
        public static int id112=2131362780;
        public static int id111=2131362588;
        public static int id110=2131362368;
        public static int id109=2131362286;
        public static int id108=2131362201;
        public static int id107=2131362027;
        public static int id106=2131362912;
        public static int id105=2131362838;
        public static int id104=2131362779;
        public static int id103=2131362587;
        public static int id102=2131362366;
        public static int id101=2131362285;
        public static int id100=2131362200;
        public static int id99=2131362020;
        public static int id98=2131362911;
        public static int id97=2131362836;
        public static int id96=2131362778;
        public static int id95=2131362586;
        public static int id94=2131362358;
        public static int id93=2131362282;
        public static int id92=2131362197;
        public static int id91=2131362019;
        public static int id90=2131362910;
        public static int id89=2131362835;
        public static int id88=2131362777;
        public static int id87=2131362585;
        public static int id86=2131362357;
        public static int id85=2131362272;
        public static int id84=2131362196;
        public static int id83=2131362018;
        public static int id82=2131362909;
        public static int id81=2131362833;
        public static int id80=2131362776;
        public static int id79=2131362584;
        public static int id78=2131362354;
        public static int id77=2131362271;
        public static int id76=2131362195;
        public static int id75=2131362017;
        public static int id74=2131362906;
        public static int id73=2131362832;
        public static int id72=2131362775;
        public static int id71=2131362583;
        public static int id70=2131362353;
        public static int id69=2131362270;
        public static int id68=2131362194;
        public static int id67=2131362016;
        public static int id66=2131362903;
        public static int id65=2131362831;
        public static int id64=2131362774;
        public static int id63=2131362582;
        public static int id62=2131362351;
        public static int id61=2131362269;
        public static int id60=2131362193;
        public static int id59=2131362015;
        public static int id58=2131362899;
        public static int id57=2131362830;
        public static int id56=2131362773;
        public static int id55=2131362581;
        public static int id54=2131362350;
        public static int id53=2131362265;
        public static int id52=2131362189;
        public static int id51=2131361977;
        public static int id50=2131362897;
        public static int id49=2131362827;
        public static int id48=2131362772;
        public static int id47=2131362580;
        public static int id46=2131362346;
        public static int id45=2131362263;
        public static int id44=2131362188;
        public static int id43=2131361976;
        public static int id42=2131362894;
        public static int id41=2131362826;
        public static int id40=2131362771;
        public static int id39=2131362579;
        public static int id38=2131362345;
        public static int id37=2131362262;
        public static int id36=2131362187;
        public static int id35=2131361975;
        public static int id34=2131362891;
        public static int id33=2131362825;
        public static int id32=2131362770;
        public static int id31=2131362577;
        public static int id30=2131362344;
        public static int id29=2131362261;
        public static int id28=2131362186;
        public static int id27=2131361961;
        public static int id26=2131362890;
        public static int id25=2131362824;
        public static int id24=2131362769;
        public static int id23=2131362576;
        public static int id22=2131362343;
        public static int id21=2131362260;
        public static int id20=2131362185;
        public static int id19=2131361960;
        public static int id18=2131362976;
        public static int id17=2131362889;
        public static int id16=2131362823;
        public static int id15=2131362768;
        public static int id14=2131362557;
        public static int id13=2131362342;
        public static int id12=2131362259;
        public static int id11=2131362184;
        public static int id10=2131361959;
        public static int id9=2131362975;
        public static int id8=2131362888;
        public static int id7=2131362822;
        public static int id6=2131362767;
        public static int id5=2131362556;
        public static int id4=2131362340;
        public static int id3=2131362258;
        public static int id2=2131362181;
        public static int id1=2131361958;
        // ---- semantic names read by the screens (point at R) ----
        public static int badgeDownloads = R.id.badgeDownloads;
        public static int bannerContainer = R.id.banner_container;
        /**
         * bannerItem does not share a name with its R entry: it reads R.id.cl_image. Searching
         * layouts for the view needs cl_image.
         */
        public static int bannerItem = R.id.cl_image;
        public static int bannerView = R.id.banner_view;
        /**
         * btnBack and btn_back both read R.id.btn_back and hold equal values. Reassigning either
         * one changes only the code that reads that field name.
         */
        public static int btnBack = R.id.btn_back;
        /**
         * btnCancel and btnConfirm read camel-case R ids. The delete and select-all buttons are
         * read from both camel-case and snake-case R entries; the two pairs are described next.
         */
        public static int btnCancel = R.id.btnCancel;
        public static int btnConfirm = R.id.btnConfirm;
        /**
         * btnDelete and btn_delete both read R.id.btn_delete. btnSelectAll reads R.id.btnSelectAll
         * and btn_select_all reads R.id.btn_select_all, two separate R entries.
         */
        public static int btnDelete = R.id.btn_delete;
        public static int btnSelectAll = R.id.btnSelectAll;
        public static int btn_always_show = R.id.btn_always_show;
        public static int btn_back = R.id.btn_back;
        public static int btn_delete = R.id.btn_delete;
        public static int btn_right = R.id.btn_right;
        public static int btn_save = R.id.btn_save;
        public static int btn_select_all = R.id.btn_select_all;
        public static int cardBackground = R.id.cardBackground;
        public static int category_recycler = R.id.category_recycler;
        public static int classes_recycler = R.id.classes_recycler;
        public static int closeArea = R.id.close_area;
        public static int device_recycler_view = R.id.device_recycler_view;
        public static int episodeRecycler = R.id.episode_recycler;
        /**
         * et_net_cover_url, et_net_name and et_net_url read separate R ids, and the layout read as
         * LayoutResIds.activity_add_network_video is the one whose name matches these fields.
         */
        public static int et_net_cover_url = R.id.et_net_cover_url;
        public static int et_net_name = R.id.et_net_name;
        public static int et_net_url = R.id.et_net_url;
        public static int full_episode_view = R.id.full_episode_view;
        public static int groupRecycler = R.id.group_recycler;
        public static int header_view = R.id.header_view;
        public static int historyGroup = R.id.history_group;
        public static int historyRecycler = R.id.history_recycler;
        public static int hotRecycler = R.id.hot_recycler;
        /**
         * idLocalSize, idLocalVideoName, idNetPlayTime, idNetVideoName, idWebPlayTime and
         * idWebVideoName are R ids whose own names begin with id. These fields reference view ids,
         * not numbered literals like id1.
         */
        public static int idLocalSize = R.id.idLocalSize;
        public static int idLocalVideoName = R.id.idLocalVideoName;
        public static int idNetPlayTime = R.id.idNetPlayTime;
        public static int idNetVideoName = R.id.idNetVideoName;
        public static int idWebPlayTime = R.id.idWebPlayTime;
        public static int idWebVideoName = R.id.idWebVideoName;
        public static int indicatorView = R.id.indicator_view;
        public static int ivCover = R.id.ivCover;
        /**
         * ivEpisodeLockAd, ivEpisodePlayed, ivEpisodePlaying and ivEpisodeStatus read four
         * separate ids. A row can show any combination of them, because nothing here makes them
         * exclusive.
         */
        public static int ivEpisodeLockAd = R.id.iv_episode_lock_ad;
        public static int ivEpisodePlayed = R.id.iv_episode_played;
        public static int ivEpisodePlaying = R.id.iv_episode_playing;
        public static int ivEpisodeStatus = R.id.iv_episode_status;
        public static int ivMeIcon = R.id.ivMeIcon;
        public static int ivPoster = R.id.ivPoster;
        public static int ivRecommendCover = R.id.iv_recommend_cover;
        public static int ivSearchCover = R.id.iv_search_cover;
        public static int ivSelect = R.id.ivSelect;
        public static int ivThemeCover = R.id.iv_theme_cover;
        /**
         * iv_hard and iv_soft, like layout_hard and layout_soft below, are two separate ids. The
         * choice between the two options is made wherever these fields are read, not in this
         * class.
         */
        public static int iv_hard = R.id.iv_hard;
        public static int iv_select = R.id.iv_select;
        public static int iv_soft = R.id.iv_soft;
        /**
         * layoutEdit reads R.id.layoutEdit and layout_edit reads R.id.layout_edit. They are
         * different R entries and may not be equal, so one cannot stand in for the other.
         */
        public static int layoutAbout = R.id.layoutAbout;
        public static int layoutEdit = R.id.layoutEdit;
        public static int layoutLoading = R.id.layoutLoading;
        public static int layoutRadio = R.id.layoutRadio;
        public static int layoutSetting = R.id.layoutSetting;
        public static int layoutShare = R.id.layoutShare;
        public static int layout_cast_screen_empty = R.id.layout_cast_screen_empty;
        public static int layout_device_list = R.id.layout_device_list;
        public static int layout_edit = R.id.layout_edit;
        public static int layout_hard = R.id.layout_hard;
        public static int layout_method = R.id.layout_method;
        public static int layout_soft = R.id.layout_soft;
        public static int layout_top = R.id.layout_top;
        /**
         * The four load_more_ ids are separate entries. A load-more footer inflated from a layout
         * lacking one of them returns null for that id.
         */
        public static int load_more_load_complete_view = R.id.load_more_load_complete_view;
        public static int load_more_load_end_view = R.id.load_more_load_end_view;
        public static int load_more_load_fail_view = R.id.load_more_load_fail_view;
        public static int load_more_loading_view = R.id.load_more_loading_view;
        /**
         * loadingView reads R.id.loadingView and loading_view reads R.id.loading_view, two
         * separate R entries. The field must match the layout that was inflated.
         */
        public static int loadingView = R.id.loadingView;
        public static int loading_view = R.id.loading_view;
        public static int meRecycler = R.id.meRecycler;
        public static int messageText = R.id.messageText;
        /**
         * The five movie_info_ ids belong with LayoutResIds.view_movie_info by name, and the value
         * colour is read separately as ColorIds.movie_info_value.
         */
        public static int movie_info_actor = R.id.movie_info_actor;
        public static int movie_info_close = R.id.movie_info_close;
        public static int movie_info_director = R.id.movie_info_director;
        public static int movie_info_intro = R.id.movie_info_intro;
        public static int movie_info_title = R.id.movie_info_title;
        public static int pb_update = R.id.pb_update;
        public static int progressBar = R.id.progressBar;
        /**
         * recyclerView and recycler_view read two separate R entries, and refreshLayout and
         * refresh_layout below do the same. Using the camel-case field with a layout that declares
         * the snake-case id returns null.
         */
        public static int recyclerView = R.id.recyclerView;
        public static int recycler_view = R.id.recycler_view;
        public static int refreshLayout = R.id.refreshLayout;
        public static int refresh_layout = R.id.refresh_layout;
        public static int search_key_view = R.id.search_key_view;
        public static int selectCheck = R.id.selectCheck;
        public static int selectIndicator = R.id.selectIndicator;
        public static int shimmer_light = R.id.shimmer_light;
        public static int statusBackground = R.id.statusBackground;
        public static int titleText = R.id.titleText;
        /**
         * topLayout and top_layout both read R.id.top_layout and hold equal values, unlike the
         * recycler and refresh pairs.
         */
        public static int topLayout = R.id.top_layout;
        public static int top_layout = R.id.top_layout;
        /**
         * tvDelete reads R.id.tvDelete while tv_delete reads R.id.tv_delete. tvSelectAll and
         * tv_select_all are likewise two separate R entries.
         */
        public static int tvDelete = R.id.tvDelete;
        public static int tvDownloadCount = R.id.tvDownloadCount;
        public static int tvEpisodeCountText = R.id.tvEpisodeCountText;
        /**
         * tvEpisodeNum and tvEpisodeTitle convert snake-case R names such as tv_episode_num to
         * camel case. So the layout XML should be searched by the snake-case name.
         */
        public static int tvEpisodeNum = R.id.tv_episode_num;
        public static int tvEpisodeTitle = R.id.tv_episode_title;
        public static int tvFullResolution = R.id.tv_full_resolution;
        public static int tvHotSearchTitle = R.id.tv_hot_search_title;
        public static int tvKeyword = R.id.tv_keyword;
        public static int tvMeName = R.id.tvMeName;
        public static int tvMoreName = R.id.tv_more_name;
        public static int tvName = R.id.tvName;
        public static int tvRadioContent = R.id.tvRadioContent;
        public static int tvRange = R.id.tv_range;
        public static int tvResolution = R.id.tvResolution;
        public static int tvSearchActor = R.id.tv_search_actor;
        public static int tvSearchDirector = R.id.tv_search_director;
        public static int tvSearchName = R.id.tv_search_name;
        public static int tvSectionTitle = R.id.tv_section_title;
        public static int tvSelectAll = R.id.tvSelectAll;
        public static int tvSize = R.id.tvSize;
        public static int tvSpeed = R.id.tvSpeed;
        public static int tvStatus = R.id.tvStatus;
        public static int tvSubtitle = R.id.tvSubtitle;
        public static int tvSuggestLinkMsg = R.id.tvSuggestLinkMsg;
        public static int tvSuggestLinkTime = R.id.tvSuggestLinkTime;
        public static int tvSuggestMsg = R.id.tvSuggestMsg;
        public static int tvSuggestTime = R.id.tvSuggestTime;
        /**
         * The five tvTheme fields, together with ivThemeCover, read the tv_theme_ and iv_theme_
         * ids, which by name go with LayoutResIds.itemThemeDetail. The rank drawables are read
         * from StringIds.
         */
        public static int tvThemeActor = R.id.tv_theme_actor;
        public static int tvThemeDirector = R.id.tv_theme_director;
        public static int tvThemeName = R.id.tv_theme_name;
        public static int tvThemeRank = R.id.tv_theme_rank;
        public static int tvThemeScore = R.id.tv_theme_score;
        public static int tvTip = R.id.tvTip;
        public static int tvTitle = R.id.tvTitle;
        public static int tvTotalLength = R.id.tvTotalLength;
        /**
         * Reads R.id.tv_update_progress. The progress bar itself is pb_update, and the upgrade
         * dialog's layout, style and width are read from LayoutResIds, DimenIds and DrawableIds.
         */
        public static int tvUpdateProgress = R.id.tv_update_progress;
        public static int tvVideoActor = R.id.tv_video_actor;
        public static int tvVideoDes = R.id.tv_video_des;
        public static int tvVideoDirector = R.id.tv_video_director;
        public static int tvVideoName = R.id.tv_video_name;
        public static int tvVideoUpdate = R.id.tv_video_update;
        public static int tvWatchedTime = R.id.tvWatchedTime;
        public static int tv_content = R.id.tv_content;
        public static int tv_delete = R.id.tv_delete;
        public static int tv_history_keyword = R.id.tv_history_keyword;
        public static int tv_percent = R.id.tv_percent;
        public static int tv_select_all = R.id.tv_select_all;
        public static int tv_title = R.id.tv_title;
        /**
         * video_player and web_view are the last R-based fields of IdIds. Like the rest, they are
         * set when IdIds is first initialized, after all 444 literals.
         */
        public static int video_player = R.id.video_player;
        public static int web_view = R.id.web_view;
        // ---- end of semantic names ----
    }
    /**
     * Holds 75 numbered literals and seven fields set from R. Three of those seven read R.style
     * rather than R.dimen: cast_screen_dialog, episodeDialogTheme and upgrade_dialog.
     */
    public final static class DimenIds{
        /**
         * dimen1 to dimen26 are consecutive, so dimenN equals 2131165317 plus N for N up to 26;
         * for example dimen20 is 2131165337. From dimen27 upward, the values alternate between two
         * runs, and the formula no longer holds.
         */
        public static int dimen75=2131165317;
        public static int dimen74=2131165316;
        public static int dimen73=2131165315;
        public static int dimen72=2131166108;
        public static int dimen71=2131165314;
        public static int dimen70=2131166107;
        public static int dimen69=2131165313;
        public static int dimen68=2131166106;
        public static int dimen67=2131165312;
        public static int dimen66=2131166105;
        public static int dimen65=2131165311;
        public static int dimen64=2131166104;
        public static int dimen63=2131165310;
        public static int dimen62=2131166103;
        public static int dimen61=2131165309;
        public static int dimen60=2131166102;
        public static int dimen59=2131165308;
        public static int dimen58=2131166101;
        public static int dimen57=2131165307;
        public static int dimen56=2131166100;
        public static int dimen55=2131165306;
        public static int dimen54=2131166099;
        public static int dimen53=2131165305;
        public static int dimen52=2131166098;
        public static int dimen51=2131165304;
        public static int dimen50=2131166097;
        public static int dimen49=2131165303;
        public static int dimen48=2131165355;
        public static int dimen47=2131165302;
        public static int dimen46=2131165353;
        public static int dimen45=2131165301;
        public static int dimen44=2131165352;
        public static int dimen43=2131165300;
        public static int dimen42=2131165351;
        public static int dimen41=2131165299;
        public static int dimen40=2131165350;
        public static int dimen39=2131165298;
        public static int dimen38=2131165349;
        public static int dimen37=2131165297;
        public static int dimen36=2131165348;
        public static int dimen35=2131165296;
        public static int dimen34=2131165347;
        public static int dimen33=2131165295;
        public static int dimen32=2131165346;
        public static int dimen31=2131165294;
        public static int dimen30=2131165345;
        public static int dimen29=2131165292;
        public static int dimen28=2131165344;
        public static int dimen27=2131165291;
        public static int dimen26=2131165343;
        public static int dimen25=2131165342;
        public static int dimen24=2131165341;
        public static int dimen23=2131165340;
        public static int dimen22=2131165339;
        public static int dimen21=2131165338;
        public static int dimen20=2131165337;
        public static int dimen19=2131165336;
        public static int dimen18=2131165335;
        public static int dimen17=2131165334;
        public static int dimen16=2131165333;
        public static int dimen15=2131165332;
        public static int dimen14=2131165331;
        public static int dimen13=2131165330;
        public static int dimen12=2131165329;
        public static int dimen11=2131165328;
        public static int dimen10=2131165327;
        public static int dimen9=2131165326;
        public static int dimen8=2131165325;
        public static int dimen7=2131165324;
        public static int dimen6=2131165323;
        public static int dimen5=2131165322;
        public static int dimen4=2131165321;
        public static int dimen3=2131165320;
        public static int dimen2=2131165319;
        public static int dimen1=2131165318;
        // ---- semantic names read by the screens (point at R) ----
        public static int cast_screen_dialog = R.style.cast_screen_dialog;
        /**
         * confirmDialogHeight and confirmDialogWidth are R.dimen ids. They become pixel sizes only
         * when resolved against Resources at run time.
         */
        public static int confirmDialogHeight = R.dimen.confirm_dialog_height;
        public static int confirmDialogWidth = R.dimen.confirm_dialog_width;
        public static int episodeDialogTheme = R.style.EpisodeDialogTheme;
        /**
         * episode_bar_height and episode_bar_width size the bar whose colour is
         * ColorIds.episode_bar_color. Both are ids here, not measurements.
         */
        public static int episode_bar_height = R.dimen.episode_bar_height;
        public static int episode_bar_width = R.dimen.episode_bar_width;
        /**
         * Reads R.style.UpgradeDialogTheme, paired by name with LayoutResIds.dialog_upgrade.
         */
        public static int upgrade_dialog = R.style.UpgradeDialogTheme;
        // ---- end of semantic names ----
    }
    /**
     * Holds 11 numbered literals and 32 fields set from R. Of those, 30 read R.string and two,
     * loadingConfirmDialog and videoInfoDialog, read R.style. Several string fields share one R
     * entry.
     */
    public final static class StyleIds{
        /**
         * style1 to style4 are close together (2131951904, then 2131951908 to 2131951910), while
         * style11 is 2131952800. The suffixes say nothing about spacing.
         */
        public static int style11=2131952800;
        public static int style10=2131952794;
        public static int style9=2131952409;
        public static int style8=2131952408;
        public static int style7=2131952215;
        public static int style6=2131952060;
        public static int style5=2131951963;
        public static int style4=2131951910;
        public static int style3=2131951909;
        public static int style2=2131951908;
        public static int style1=2131951904;
        // ---- semantic names read by the screens (point at R) ----
        public static int ERROR_AND_RETRY = R.string.error_and_retry;
        /**
         * NETWORK_UNAVAILABLE reads R.string.network_proxy_hint. string.network_unavailable reads
         * R.string.network_unavailable, so the two fields with near-identical names hold different
         * entries.
         */
        public static int NETWORK_UNAVAILABLE = R.string.network_proxy_hint;
        /**
         * NO_NETWORK reads R.string.no_network_hint, noNetwork reads R.string.suggest_no_network
         * and networkBlocked reads R.string.suggest_network_blocked. These are three separate
         * messages.
         */
        public static int NO_NETWORK = R.string.no_network_hint;
        public static int TOKEN_OUT_DATE = R.string.token_out_date;
        public static int back = R.string.download_back;
        /**
         * cancel and deleteDialogAction both read R.string.download_cancel, so they hold equal
         * values.
         */
        public static int cancel = R.string.download_cancel;
        /**
         * cancelSelectAll, cancel_select_all and unselectAll all read
         * R.string.download_cancel_select_all. selectAll and select_all further down share
         * R.string.download_select_all.
         */
        public static int cancelSelectAll = R.string.download_cancel_select_all;
        public static int cancel_select_all = R.string.download_cancel_select_all;
        /**
         * confirm and deleteDialogContent both read R.string.download_confirm. This differs from
         * StringIds.confirm, which reads R.string.confirm.
         */
        public static int confirm = R.string.download_confirm;
        public static int delete = R.string.download_delete;
        /**
         * deleteCount and delete_count both read R.string.download_delete_count, and
         * deleteDialogTitle and delete_dialog_title both read R.string.download_delete_question.
         */
        public static int deleteCount = R.string.download_delete_count;
        public static int deleteDialogAction = R.string.download_cancel;
        public static int deleteDialogContent = R.string.download_confirm;
        public static int deleteDialogTitle = R.string.download_delete_question;
        public static int delete_count = R.string.download_delete_count;
        public static int delete_dialog_title = R.string.download_delete_question;
        public static int edit = R.string.download_edit;
        public static int feedbackFailed = R.string.suggest_feedback_failed;
        /**
         * loadFailed reads R.string.video_load_failed, while load_failed reads
         * R.string.load_failed. Despite the similar names, the two fields are not interchangeable.
         */
        public static int loadFailed = R.string.video_load_failed;
        public static int load_failed = R.string.load_failed;
        /**
         * Reads R.style.LoadingConfirmDialog, a theme id in a class otherwise holding strings. Its
         * layout is LayoutResIds.dialogLoadingConfirm.
         */
        public static int loadingConfirmDialog = R.style.LoadingConfirmDialog;
        public static int networkBlocked = R.string.suggest_network_blocked;
        public static int noNetwork = R.string.suggest_no_network;
        /**
         * noPlayableSource and no_data read their own entries, and neither is shared with any
         * other field in ResourceIds.
         */
        public static int noPlayableSource = R.string.no_playable_source;
        public static int no_data = R.string.no_data;
        /**
         * Reads R.string.retry, the same R entry as StringIds.retry.
         */
        public static int retry = R.string.retry;
        public static int selectAll = R.string.download_select_all;
        public static int select_all = R.string.download_select_all;
        public static int unselectAll = R.string.download_cancel_select_all;
        /**
         * update_button and update_title read R.string entries for the upgrade dialog by name. The
         * other pieces of that dialog are held in LayoutResIds, DimenIds, DrawableIds and IdIds.
         */
        public static int update_button = R.string.update_button;
        public static int update_title = R.string.update_title;
        /**
         * Reads R.style.VideoInfoDialog, the theme that goes by name with
         * LayoutResIds.dialogVideoInfo.
         */
        public static int videoInfoDialog = R.style.VideoInfoDialog;
        // ---- end of semantic names ----
    }
    /**
     * Holds two consecutive literals, 2131689472 and 2131689473, and no R-based fields.
     */
    public final static class MipmapIds{
        public static int mipmap1=2131689472;
        public static int mipmap2=2131689473;
    }

    /** Semantic names with no numbered neighbours. */
    public final static class IconIds{
        // ---- semantic names read by the screens (point at R) ----
        public static int download = R.drawable.ic_me_download;
        public static int favorite = R.drawable.ic_me_favorite;
        public static int history = R.drawable.ic_me_history;
        public static int suggest = R.drawable.ic_me_suggest;
        // ---- end of semantic names ----
    }

    /** Semantic names with no numbered neighbours. */
    public final static class string{
        // ---- semantic names read by the screens (point at R) ----
        public static int login_failed = R.string.login_failed;
        /**
         * network_not_allowed and network_unavailable read entries that differ from
         * StyleIds.NETWORK_UNAVAILABLE, which reads R.string.network_proxy_hint.
         */
        public static int network_not_allowed = R.string.network_not_allowed;
        public static int network_unavailable = R.string.network_unavailable;
        /**
         * request_failed and login_failed are set when this class is first initialized. Like every
         * other field here, they can be reassigned at run time by any class.
         */
        public static int request_failed = R.string.request_failed;
        // ---- end of semantic names ----
    }
}
