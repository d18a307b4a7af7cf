/*
 * Drives a timed quiz screen. On each resume it fetches the current session, works out the offset
 * between the device and server clocks, then asks the server for the user's question. It then
 * shows one of four mutually exclusive panels: question with answers, countdown or new-question
 * prompt, session finished, or no more questions. The last question seen is kept in UserSharePrefs
 * so its display window, user start time and chosen answer survive restarts, and it is compared by
 * id with the server's question on every fetch. The new-question button either marks the question
 * as displayed directly or, for paid sessions, first checks for a purchase made today and
 * otherwise runs the billing flow (launch, payload check, consume, then record the purchase on the
 * server). A CountDownTimer refreshes both clocks each second and asks for a question again when
 * the display window ends.
 */
package ca.melrilia.can24.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.R;
import ca.melrilia.can24.domain.Purchase;
import ca.melrilia.can24.domain.Question;
import ca.melrilia.can24.domain.Session;
import ca.melrilia.can24.domain.UserAnswer;
import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.QuestionDisplayTimeHelper;
import ca.melrilia.can24.helper.SessionHelper;
import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.helper.inapppurchase.utility.IabHelper;
import ca.melrilia.can24.helper.inapppurchase.utility.IabResult;
import ca.melrilia.can24.webservice.PurchaseWebService;
import ca.melrilia.can24.webservice.QuestionWebService;
import ca.melrilia.can24.webservice.SessionWebService;
import ca.melrilia.can24.webservice.UserAnswerWebService;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Date;

public class QuestionFragment extends Fragment implements View.OnClickListener{
    private final String _TAG = QuestionFragment.class.getSimpleName();

    /**
     * The four panels below are toggled as a set by the show methods, so exactly one is visible at
     * a time. All four start GONE in onCreateView until a server response picks one.
     */
    RelativeLayout _questionAndAnswerRelativeLayout;
    RelativeLayout _sessionIsFinishRelativeLayout;
    RelativeLayout _countdownForNextQuestionRelativeLayout;
    RelativeLayout _noMoreQuestionRelativeLayout;

    /**
     * The user timer shows how long the user has spent on the question, and the time-left timer
     * shows what remains of the display window. Both are written only from the countdown's onTick.
     */
    TextView _userTimerTextView;
    TextView _timeLeftTimerTextView;
    /**
     * At most one timer runs. initCountDownTimer cancels the previous one before creating a new
     * one, and onPause cancels and clears it.
     */
    CountDownTimer _timeLeftCountDownTimer;

    TextView _questionTextView;
    RadioGroup _answersRadioGroup;
    Button _confirmButton;
    ImageView _questionBackgroundImageView;

    Button _getNewQuestionButton;

    /**
     * These two views are swapped inside the countdown panel. The first is visible when a new
     * question can be requested, the second while the user must wait.
     */
    LinearLayout _countdownOverLinearLayout;
    LinearLayout _countdownLinearLayout;

    /**
     * Replaced by the server's question on each fetch, then often re-read from preferences so it
     * carries the locally stored display window, user start time and choice.
     */
    Question _currentQuestion = null;
    UserSharePrefs _userSharePrefs = null;
    Session _currentSession = null;
    ProgressDialog _progressDialog;
    /**
     * Whole seconds left in the current display window, recomputed by initTimeLeftCountDown. Zero
     * means the window is closed or not yet open.
     */
    long _timeLeftToAnswerInSeconds = 0;
    /**
     * Server time minus device time in milliseconds, set from the session response. Adding it to
     * device time gives server time, and subtracting it maps server times onto the device clock.
     * For example, a server 5000 ms ahead gives a lag of 5000.
     */
    long _timeLagWithServerTime = 0;

    IabHelper _inAppPurchaseHelper;
    /**
     * Request code handed to launchPurchaseFlow for the billing activity result.
     */
    static final int _RC_REQUEST = 10001;
    /**
     * Becomes true only when billing setup reports success. buyOneDayAccess refuses to start a
     * purchase while it is false.
     */
    boolean _isInAppSupported = false;


    /*
    * Handler de réponse de récupération de la question
    * à partir de l'api.
     */
    private Handler _initAndCompareQuestionWithServerHandler = new Handler(){
        // Reconciles the server's question with the stored one. A different id, or nothing stored,
        // means a new question: it gets a fresh display window and the new-question prompt. The
        // same id already viewed is restored from preferences and either rebound (not yet
        // answered) or shown as a countdown (answered). The same id not yet viewed just gets its
        // window refreshed. Each failure or no-question status clears the stored question and
        // shows the no-more-question panel.
        @Override
        public void handleMessage(Message message){
            // Callbacks can arrive after the fragment is detached; without this guard the view and
            // resource calls below would run with a null activity.
            if(getActivity() == null) return; //Le fragment a quitté son activité
            if(_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
            if(message.what == QuestionWebService.SUCCESS_ID){
                // instanceof already rejects null, so a null or non-Question payload falls to the
                // else branch and clears the stored question.
                if(message.obj != null && message.obj instanceof Question){
                    _currentQuestion = (Question) message.obj;

                    //On vérifie si la question de l'api n'est pas la même qu'en preference ou une nouvelle
                    if(_currentQuestion != null){
                        Log.i(_TAG, "currentQuestion != null");
                        Log.i(_TAG, "currentQuestion.getId() = " + _currentQuestion.getId());


                        // Server time is device time plus the lag. The helper derives the window
                        // from that server-clock date, and subtracting the lag converts its bounds
                        // back to device time so initTimeLeftCountDown can compare them with new
                        // Date(). With a lag of 5000 ms and a server start of 12:00:05, the stored
                        // start is 12:00:00 on the device clock.
                        Date currentDateServer = new Date(new Date().getTime() + _timeLagWithServerTime);
                        Date displayStartTime = new Date( QuestionDisplayTimeHelper.getDisplayStartTime(currentDateServer).getTime() - _timeLagWithServerTime);
                        Date displayEndTime = new Date(QuestionDisplayTimeHelper.getDisplayEndTime(currentDateServer).getTime() - _timeLagWithServerTime);

                        // Matching is by id only; the same id means the server still serves the
                        // question the user already holds locally.
                        if(_userSharePrefs.getLastQuestion() != null && _userSharePrefs.getLastQuestion().getId() == _currentQuestion.getId()){
                            //C'est la même question

                            //On vérifie si la question est déjà consommé ou non (présenté une fois)
                            if(_userSharePrefs.getLastQuestion().getIsViewed() ){
                                //On utilise le countdown que si la question a déjà été présenté une premiere fois
                                //On réutilise la question à partir des préférences
                                _currentQuestion = _userSharePrefs.getLastQuestion();

                                //On vérifie si le lag est différent (le user aurais changer l'heure de son appareil)
                                if(_currentQuestion.getDisplayStartTime().getTime() != displayStartTime.getTime()){
                                    _currentQuestion.setDisplayStartTime(displayStartTime);
                                    _userSharePrefs.setLastQuestion(_currentQuestion);

                                    Log.i(_TAG, "User change device time or same question from api. On réinitialise starttime selon le nouveau lag");
                                }
                                if(_currentQuestion.getDisplayEndTime().getTime() != displayEndTime.getTime()){
                                    _currentQuestion.setDisplayEndTime(displayEndTime);
                                    _userSharePrefs.setLastQuestion(_currentQuestion);

                                    Log.i(_TAG, "User change device time. On réinitialise endtime selon le nouveau lag");
                                }


                                Log.i(_TAG, "ON RÉUTILIE QUESTION EN PRÉFÉRENCES");

                                // A negative index means no answer has been sent yet, so the
                                // question is rebound with whatever time is left. Otherwise only
                                // the timer and the countdown panel are shown.
                                if(_currentQuestion.getSelectedChoiceIndex() < 0){ //Si le user n'a pas encore répondu à la question
                                    bindQuestion();
                                }
                                else{
                                    // This must run before showCountdownForNextQuestion, which
                                    // reads _timeLeftToAnswerInSeconds to choose between the
                                    // waiting and available states.
                                    initTimeLeftCountDown();
                                    showCountdownForNextQuestion();
                                }
                            }
                            else{
                                //On n'a pas encore cliqué sur nouvelle question
                                //On set les dates de lag au début et à la fin de la question
                                _currentQuestion.setDisplayStartTime(displayStartTime);
                                _currentQuestion.setDisplayEndTime(displayEndTime);

                                // The question is stored with its new window so later fetches
                                // compare against it. The user then reaches it through the
                                // new-question button in onClick.
                                _userSharePrefs.setLastQuestion(_currentQuestion);
                                Log.i(_TAG, "On set la question en sharepref = " + displayStartTime);
                                Log.i(_TAG, "displayStartTime = " + _currentQuestion.getDisplayStartTime());
                                Log.i(_TAG, "displayEndTime = " + _currentQuestion.getDisplayEndTime());
                                showNextQuestionIsAvailable();
                            }
                        }
                        else{
                            //C'est une nouvelle question ou une nouvelle session a commencé
                            //On set les dates de lag au début et à la fin de la question
                            _currentQuestion.setDisplayStartTime(displayStartTime);
                            _currentQuestion.setDisplayEndTime(displayEndTime);

                            // A new id overwrites whatever was stored, including any previous
                            // answer, so the user starts from the new-question prompt.
                            _userSharePrefs.setLastQuestion(_currentQuestion);
                            Log.i(_TAG, "On set la question en sharepref = " + displayStartTime);
                            Log.i(_TAG, "displayStartTime = " + _currentQuestion.getDisplayStartTime());
                            Log.i(_TAG, "displayEndTime = " + _currentQuestion.getDisplayEndTime());
                            showNextQuestionIsAvailable();
                        }

                    }
                    else{
                        _userSharePrefs.setLastQuestion(null);
                        showNoMoreQuestionInSession();
                    }

                }
                else{
                    _userSharePrefs.setLastQuestion(null);
                    showNoMoreQuestionInSession();
                }
            }
            else if(message.what == QuestionWebService.NO_MORE_QUESTION_ID) {
                // With the stored question cleared, the next question served takes the
                // new-question path whatever its id.
                _userSharePrefs.setLastQuestion(null);
                showNoMoreQuestionInSession();
            }
            else{
                _userSharePrefs.setLastQuestion(null);
                showNoMoreQuestionInSession();

                // The error payload is shown only when debug toasts are on; otherwise the user
                // just sees the no-more-question panel.
                popStatus("Erreur API WEB : " + message.obj, ConfigFile.DEBUG_TOAST_IS_ACTIVE);
            }
        }
    };



    /**
     * Handler lors de la sauvegarde de la réponse sur le serveur
     */
    private Handler _createUserAnswerAsyncHandler = new Handler(){
        // Success stores the answered question, then reruns initSessionAndTimeLag to resync the
        // clock lag and fetch the question again from the server.
        @Override
        public void handleMessage(Message message){
            if(getActivity() == null) return; //Le fragment a quitté son activité
            if(_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
            if(message.what == UserAnswerWebService.SUCCESS_ID){
                //Save en pref que la question est consommée
                _userSharePrefs.setLastQuestion(_currentQuestion);

                initSessionAndTimeLag();
            }
            else{
                // String.valueOf turns a null payload into the text null instead of throwing.
                String error = String.valueOf(message.obj);
                popStatus(error, ConfigFile.DEBUG_TOAST_IS_ACTIVE);

                //On reset l'heure de fin et le choix du user
                _currentQuestion.setUserEndTime(null);
                // Clearing the end time and resetting the choice to -1 returns the stored question
                // to the unanswered state. The onTick user timer then counts live from the start
                // time again, and a later fetch of the same viewed question rebinds it instead of
                // showing the countdown.
                _currentQuestion.setSelectedChoiceIndex(-1);
                _userSharePrefs.setLastQuestion(_currentQuestion);

                //Si une erreur es survenue, l'utilisateur doit pouvoir réessayer dans le temps restant
                initTimeLeftCountDown();
            }
        }
    };


    /**
     * Handler du jour courant pour savoir si le paiement a été fait ou non.
     */
    private Handler _getPurchaseForTodayAsyncHandler = new Handler(){
        // A purchase object for today opens the question straight away. A null object or a
        // not-found status starts payment, and any other status stops with a toast.
        @Override
        public void handleMessage(Message message){
            if(getActivity() == null) return; //Le fragment a quitté son activité
            if(_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
            if(message.what == PurchaseWebService.SUCCESS_ID){
                if(message.obj != null){
                    markQuestionAsDisplayedAndBindQuestion();
                }
                else{
                    //Le user n'a pas encore payé, on ouvre l'api de paiement
                    initPaymentAPI();
                }
            }
            else if(message.what ==  PurchaseWebService.NOT_FOUND_ID){
                initPaymentAPI();
            }
            else{
                //Une erreur de base de donnée est survenue (arrêt du traitement)
                String error = String.valueOf(message.obj);
                // An empty message falls back to a generic toast text.
                if(error != null && !error.isEmpty()){
                    popStatus(error, ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                }
                else{
                    popStatus("General error", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                }
            }
        }
    };



    /**
     * Handler lors de la réception du webservice de la sauvegarde du purchase
     */
    private Handler _createPurchaseAsyncHandler = new Handler(){
        // Reached once the purchase has been recorded on the server at the end of the payment
        // flow. Success opens the question.
        @Override
        public void handleMessage(Message message){
            if(getActivity() == null) return; //Le fragment a quitté son activité
            // Dismisses whatever wait dialog the payment flow left open, before either outcome is
            // handled.
            setWaitScreen(false);

            if(message.what == PurchaseWebService.SUCCESS_ID){
                markQuestionAsDisplayedAndBindQuestion();
            }
            else {
                String error = String.valueOf(message.obj);
                popStatus(error, ConfigFile.DEBUG_TOAST_IS_ACTIVE);
            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, hides all four panels, wires both buttons to onClick, and configures
	 * the shared image loader used for the session background.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View questionView = layoutInflater.inflate(R.layout.fragment_question, null);
        // Preferences wrapper holding the current user and the last question. The handlers all
        // read it, so it must exist before onResume starts the first web call.
        _userSharePrefs = new UserSharePrefs(getActivity());

        //GUI Element Assignment
        _questionAndAnswerRelativeLayout = (RelativeLayout) questionView.findViewById(R.id.questionAndAnswerRelativeLayout);
        _questionAndAnswerRelativeLayout.setVisibility(View.GONE);

        _sessionIsFinishRelativeLayout = (RelativeLayout) questionView.findViewById(R.id.sessionIsFinishRelativeLayout);
        _sessionIsFinishRelativeLayout.setVisibility(View.GONE);

        _countdownForNextQuestionRelativeLayout = (RelativeLayout) questionView.findViewById(R.id.countdownForNextQuestionRelativeLayout);
        _countdownForNextQuestionRelativeLayout.setVisibility(View.GONE);

        _noMoreQuestionRelativeLayout = (RelativeLayout) questionView.findViewById(R.id.noMoreQuestionRelativeLayout);
        _noMoreQuestionRelativeLayout.setVisibility(View.GONE);

        _countdownOverLinearLayout = (LinearLayout) questionView.findViewById(R.id.countdownOverLinearLayout);
        _countdownLinearLayout = (LinearLayout) questionView.findViewById(R.id.countdownLinearLayout);

        _getNewQuestionButton = (Button) questionView.findViewById(R.id.getNewQuestionButton);
        _getNewQuestionButton.setOnClickListener(this);

        _timeLeftTimerTextView = (TextView) questionView.findViewById(R.id.timeLeftTimerTextView);
        _userTimerTextView = (TextView) questionView.findViewById(R.id.userTimerTextView);

        _questionTextView = (TextView) questionView.findViewById(R.id.questionTextView);
        // Lets long question text scroll inside its text view.
        _questionTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        _answersRadioGroup = (RadioGroup) questionView.findViewById(R.id.answersRadioGroup);

        _confirmButton = (Button) questionView.findViewById(R.id.confirmButton);
        _confirmButton.setOnClickListener(this);

        _questionBackgroundImageView = (ImageView) questionView.findViewById(R.id.questionBackgroundImageView);

        //Configure image loader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        // Images are cached on disc and in memory, using a weak-reference memory cache and a disc
        // cache of 100 * 1024 * 1024 bytes (100 MB). They fade in over 300 ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();
        // The configuration goes to the process-wide ImageLoader singleton and is applied each
        // time the view is created.
        ImageLoader.getInstance().init(config);

        return questionView;
	}

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wrapped so an analytics failure is only logged and never stops the screen from starting.
        try{
            FlurryAgent.logEvent("Début de la session Question");
        }
        catch(Exception e){
            Log.e(LastWinnerFragment.class.getSimpleName(), "Erreur loging with Flurry : " + e.getMessage());
        }


        // Billing setup starts here, where getActivity() is available. Its result arrives later in
        // the setup listener.
        initInAppPurchase();

    }

    @Override
    public void onResume(){
        // Each return to the screen redoes the session and clock check. That refetches the
        // question and, on the paths that call initTimeLeftCountDown, recreates the timer
        // cancelled in onPause.
        initSessionAndTimeLag();

        Log.e(_TAG, "Appel de onResume, init session, time and question.");

        super.onResume();


    }

    /**
     * Permet de disposer de la méthode de paiement
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // On détruit le IabHelper qui n'a plus d'utilité.
        Log.d(_TAG, "Destroying helper.");

        // The billing callbacks test this field for null, so a setup, purchase or consume result
        // arriving after destruction returns early.
        if (_inAppPurchaseHelper != null) {
            _inAppPurchaseHelper.dispose();
            _inAppPurchaseHelper = null;
        }
    }

    /**
     * Permet de valider les connexions, le temps avec le serveur et d'obtenir la session en cours
     */
    private void initSessionAndTimeLag() {

        // Fetches the current session. On success it stores the session in the SessionHelper
        // singleton, loads or hides the background image, computes the clock lag and chains into
        // getNewQuestionFromServer. Not found or any other status shows the session-finished
        // panel.
        showProgressDialog();

        SessionWebService sessionService = new SessionWebService();
        sessionService.getCurrentSessionAsync(new Handler(){
            @Override
            public void handleMessage(Message message) {
                if(getActivity() == null) return; //Le fragment a quitté son activité
                if(_progressDialog != null && _progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                }

                // Unlike the other handlers, status comes in arg1 here, with an error code in arg2
                // that appears in the debug toast.
                if(message != null) {
                    //Une session es en cours
                    if(message.arg1 == SessionWebService.SUCCESS_ID){
                        if(message.obj != null && message.obj instanceof Session){
                            _currentSession = (Session) message.obj;
                            // onClick later reads the session from this singleton to choose
                            // between the free and paid paths.
                            SessionHelper.getInstance().setCurrentSession(_currentSession);


                            //Get image
                            if(_currentSession.getQuestionBackgroundImagePath() != null && !_currentSession.getQuestionBackgroundImagePath().isEmpty()){
                                Log.i(_TAG, "getQuestionBackgroundImagePath = " + _currentSession.getQuestionBackgroundImagePath());

                                // Loading failures are only logged and leave the rest of the
                                // session flow unaffected.
                                try{
                                    ImageLoader.getInstance().displayImage(_currentSession.getQuestionBackgroundImagePath(), _questionBackgroundImageView);
                                    _questionBackgroundImageView.setVisibility(View.VISIBLE);
                                }
                                catch(Exception e){
                                    Log.e(QuestionFragment.class.getSimpleName(), "Error while loading background image '" + _currentSession.getQuestionBackgroundImagePath() + "' : " + e.getMessage());
                                }
                            }
                            else{
                                _questionBackgroundImageView.setVisibility(View.GONE);
                            }


                            /**
                             * Vérifie le lag par rapport au serveur et change l'heure de la question
                             * selon les paramètres donné par le serveur.
                             */
                            Date deviceCurrentDate = new Date();
                            // Taken from the device time when the callback runs. For example, a
                            // server time of 10:00:03 against a device time of 10:00:00 gives a
                            // lag of +3000 ms.
                            _timeLagWithServerTime = (_currentSession.getServerCurrentTime().getTime() - deviceCurrentDate.getTime());

                            Log.i(_TAG, "TIME LAG WITH SERVER TIME = " + _timeLagWithServerTime);

                            // The question is requested only after the lag is known, because both
                            // the session-window test and the question's display window depend on
                            // it.
                            getNewQuestionFromServer();
                        }

                    }
                    else if(message.arg1 == SessionWebService.NOT_FOUND_ID){
                        showSessionIsFinishRelativeLayout();
                    }
                    else{
                        showSessionIsFinishRelativeLayout();
                        popStatus("Erreur générale du webservice lors de la récupération de la session (" + message.arg2 + ")", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                    }
                }
            }
        });
    }

    /**
     * Vérifie si une nouvelle question est présente et sans relance le countdown, sinon
     * affiche que la session est terminée, ou aucune question n'est disponible
     */
    private void getNewQuestionFromServer() {
        //Vérification si la session n'est pas terminée
        //On ajoute le lag au temps du téléphone pour obtenir celui du serveur et tester la session en cours

        Date currentServerTime = new Date(new Date().getTime() + _timeLagWithServerTime);

        // The bounds are strict, so at exactly the session start or end on the server clock the
        // session counts as finished. This needs _currentSession, which the session callback sets
        // before the first call. It is also called again from the timer when a window ends.
        if( (_currentSession.getStartTime().getTime() < currentServerTime.getTime()) &&
                (_currentSession.getEndTime().getTime()  > currentServerTime.getTime()) ) {

            showProgressDialog();

            QuestionWebService questionWebService = new QuestionWebService();
            //Appel de l'handler lorsque la réponse de la question est reçu
            questionWebService.getQuestionAsync(_userSharePrefs.getCurrentUserId(), _userSharePrefs.getCurrentUserPhoneNumber(), _initAndCompareQuestionWithServerHandler);
        }
        else{
            showSessionIsFinishRelativeLayout();
        }
    }

    /**
     * Affiche la question et les réponses
     */
    private void bindQuestion(){
        // Re-reads the stored copy so the bound question carries the user start time and window
        // saved earlier. It then restarts the timer, fills in the text and rebuilds exactly three
        // radio buttons.
        if(_currentQuestion != null){
            _currentQuestion = _userSharePrefs.getLastQuestion();

            initTimeLeftCountDown();

            _questionTextView.setText(_currentQuestion.getQuestion());

            // Clearing the check before removing the buttons drops the old selection, so
            // getCheckedRadioButtonId returns -1 until the user picks again.
            _answersRadioGroup.clearCheck();
            _answersRadioGroup.removeAllViews();
            _answersRadioGroup.invalidate();

            RadioButton choice1 = new RadioButton(getActivity());
            // Button ids 0, 1 and 2 equal the answer-list indexes, and saveAnswer uses the checked
            // id directly as the chosen index. Checking the second button gives id 1, which is
            // answer index 1. The answer list must hold at least three entries, or get throws.
            choice1.setId(0);
            choice1.setText(_currentQuestion.getAnswersList().get(0).getAnswer());
            choice1.setTextColor(getResources().getColor(R.color.rounded_box_text_color));

            RadioButton choice2 = new RadioButton(getActivity());
            choice2.setText(_currentQuestion.getAnswersList().get(1).getAnswer());
            choice2.setTextColor(getResources().getColor(R.color.rounded_box_text_color));
            choice2.setId(1);

            RadioButton choice3 = new RadioButton(getActivity());
            choice3.setText(_currentQuestion.getAnswersList().get(2).getAnswer());
            choice3.setTextColor(getResources().getColor(R.color.rounded_box_text_color));
            choice3.setId(2);

            _answersRadioGroup.addView(choice1);
            _answersRadioGroup.addView(choice2);
            _answersRadioGroup.addView(choice3);

            showQuestionRelativeLayout();
        }
    }

    /**
     * Listener gérant tous les appuis de button
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Free sessions open the question immediately. Paid sessions check today's purchase with
        // the server when billing is active, and otherwise go straight to opening it.
        if (v.equals(_getNewQuestionButton)) {
            if(SessionHelper.getInstance().getCurrentSession().getIsFreeSession()){
                //Session gratuite
                markQuestionAsDisplayedAndBindQuestion();
            }
            else{
                //Session payable, on va vérifier si le user a déjé payer aujourd'hui ou pas
                if(ConfigFile.IN_APP_PURCHASE_IS_ACTIVE){
                showProgressDialog();

                    //Charge le paiment du courant jour
                    PurchaseWebService purchaseWebService = new PurchaseWebService();
                    purchaseWebService.getPurchaseAsync(_userSharePrefs.getCurrentUserPhoneNumber(), _getPurchaseForTodayAsyncHandler);
                }
                else{
                    //Permet de bypasser l'in app billing
                    markQuestionAsDisplayedAndBindQuestion();
                }
            }
        }
        else if (v.equals(_confirmButton)){
            // The confirm button submits the checked answer.
            saveAnswer();
        }
    }

    /**
     * Marque la question comme présente et bind la question
     */
    private void markQuestionAsDisplayedAndBindQuestion() {
        // Tells the server this question is being shown to the user. Only on success does it stamp
        // and persist the device-time user start before binding. The reflexion time in saveAnswer
        // and the live user timer then measure from this moment, even after the process is killed.
        setWaitScreen(true);

        QuestionWebService questionWebService = new QuestionWebService();
        questionWebService.markQuestionAsDisplayedToUserAsync(_currentQuestion.getId(), _userSharePrefs.getCurrentUserId(), new Handler(){
            @Override
            public void handleMessage(Message message) {
                if(getActivity() == null) return; //Le fragment a quitté son activité

                setWaitScreen(false);
                if(message.what == QuestionWebService.SUCCESS_ID) {
                    //Marker comme présente en préference, pour que si l'utilisateur purge de l'ram, la question reste actif
                    Date currentDate = new Date();
                    _currentQuestion.setUserStartTime(currentDate);
                    _userSharePrefs.setLastQuestion(_currentQuestion);

                    bindQuestion();
                }
                else{
                    popStatus("Server API error while marking question as displayed to user", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                }
            }
        });
    }

    /**
     * Permet d'affiche le dialog box de progression
     */
    private void showProgressDialog(){
        // Replaces any open dialog with a new non-cancellable one, so the back key cannot close
        // it. Each flow must dismiss it in its callback, and only the latest dialog is tracked.
        if(_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
        _progressDialog = new ProgressDialog(getActivity());
        _progressDialog.setIndeterminate(true);
        _progressDialog.setMessage(getString(R.string.progress_dialog_generic_please_wait_message));
        _progressDialog.setCancelable(false);
        _progressDialog.show();
    }

    /**
     * Affiche le layout question & réponses
     */
    private void showQuestionRelativeLayout(){
        _countdownForNextQuestionRelativeLayout.setVisibility(View.GONE);
        _questionAndAnswerRelativeLayout.setVisibility(View.VISIBLE);
        _sessionIsFinishRelativeLayout.setVisibility(View.GONE);
        _noMoreQuestionRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Affiche le layout session is finish
     */
    private void showSessionIsFinishRelativeLayout() {
        _countdownForNextQuestionRelativeLayout.setVisibility(View.GONE);
        _questionAndAnswerRelativeLayout.setVisibility(View.GONE);
        _sessionIsFinishRelativeLayout.setVisibility(View.VISIBLE);
        _noMoreQuestionRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Permet d'afficher qu'aucune question est disponible pour le moment dans la session.
     */
    private void showNoMoreQuestionInSession() {
        _countdownForNextQuestionRelativeLayout.setVisibility(View.GONE);
        _questionAndAnswerRelativeLayout.setVisibility(View.GONE);
        _sessionIsFinishRelativeLayout.setVisibility(View.GONE);
        _noMoreQuestionRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Affiche le lancement du compte à rebours
     */
    private void showCountdownForNextQuestion(){
        _questionAndAnswerRelativeLayout.setVisibility(View.GONE);
        _countdownForNextQuestionRelativeLayout.setVisibility(View.VISIBLE);
        _sessionIsFinishRelativeLayout.setVisibility(View.GONE);
        _noMoreQuestionRelativeLayout.setVisibility(View.GONE);

        // A positive time left means the window is still open: the button is disabled with a wait
        // label and the waiting view is shown. At zero it falls through to the available state.
        if(_timeLeftToAnswerInSeconds > 0){
            _getNewQuestionButton.setEnabled(false);
            _getNewQuestionButton.setText(getString(R.string.fragment_question_please_wait_button));

            _countdownOverLinearLayout.setVisibility(View.GONE);
            _countdownLinearLayout.setVisibility(View.VISIBLE);
        }
        else{
            showNextQuestionIsAvailable();
        }

    }

    /**
     * Affiche que la prochaine question est disponible
     */
    private void showNextQuestionIsAvailable(){
        // Enables the button and switches the inner views to the countdown-over state, within the
        // same countdown panel.
        _getNewQuestionButton.setEnabled(true);
        _getNewQuestionButton.setText(getString(R.string.fragment_question_new_question_button));

        _questionAndAnswerRelativeLayout.setVisibility(View.GONE);
        _countdownForNextQuestionRelativeLayout.setVisibility(View.VISIBLE);
        _sessionIsFinishRelativeLayout.setVisibility(View.GONE);
        _noMoreQuestionRelativeLayout.setVisibility(View.GONE);

        _countdownOverLinearLayout.setVisibility(View.VISIBLE);
        _countdownLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Affiche un dialog box avec l'erreur soulevé.
     * @param message
     */
    private void showErrorDialogBoxMessage(String title, String message){
        // A cancelable dialog with a single OK button that only dismisses it. It is used when
        // confirm is pressed with no answer checked.
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
        dlgAlert.setMessage(message);
        dlgAlert.setTitle(title);
        dlgAlert.setCancelable(true);
        dlgAlert.setPositiveButton(getString(R.string.fragment_question_error_dialog_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.create().show();
    }

    /**
     * Prend et envoie la réponse à l'API et reprend le compte à rebours si votre relance est possible.
     */
    private void saveAnswer() {
        // The checked id (0 to 2, or -1 when none) is stored as the choice before the test, so -1
        // is also written when nothing is selected.
        _currentQuestion.setSelectedChoiceIndex(_answersRadioGroup.getCheckedRadioButtonId());

        if(_answersRadioGroup.getCheckedRadioButtonId() > -1) {
            // Device time, matching the device-time user start stamped in
            // markQuestionAsDisplayedAndBindQuestion.
            _currentQuestion.setUserEndTime(new Date());
            //Charger le progress dialog
            showProgressDialog();

            // Reflexion length comes from the helper applied to the stored user start and end
            // times.
            long userReflexionTime = DateTimeFormatHelper.getTimeDifferenceInMillisecondes(_currentQuestion.getUserStartTime(), _currentQuestion.getUserEndTime());

            // The answer is correct when the chosen index equals the good index; status becomes 1
            // when correct and 0 otherwise.
            boolean isGoodAnswer = false;
            if (_currentQuestion.getGoodChoiceIndex() == _currentQuestion.getSelectedChoiceIndex()) {
                isGoodAnswer = true;
            }
            UserAnswer userAnswer = new UserAnswer();
            userAnswer.setDeviceExecutionDate(_currentQuestion.getUserEndTime());
            userAnswer.setDeviceReflexionLength(userReflexionTime);
            userAnswer.setUserChoiceIndex(_currentQuestion.getSelectedChoiceIndex());

            if (isGoodAnswer) {
                userAnswer.setStatus(1);
            } else {
                userAnswer.setStatus(0);
            }

            userAnswer.setQuestionId(_currentQuestion.getId());
            userAnswer.setUserId(_userSharePrefs.getCurrentUser().getId());

            UserAnswerWebService userAnswerWebService = new UserAnswerWebService();
            // The reply goes to _createUserAnswerAsyncHandler, which dismisses the dialog opened
            // above.
            userAnswerWebService.createUserAnswerAsync(userAnswer, _createUserAnswerAsyncHandler);
        }
        else{
            showErrorDialogBoxMessage(getString(R.string.fragment_question_error_dialog_title), getString(R.string.fragment_question_error_dialog_no_selected_answer_error));
        }
    }

    /**
     * Initialise l'api de payment
     */
    private void initPaymentAPI() {
        //Vérifie si l'achat in app est activé
        if( ConfigFile.IN_APP_PURCHASE_IS_ACTIVE){
            // With billing active, a purchase is launched only while the session is open on the
            // server clock; outside it the session-finished panel shows. Otherwise a purchase is
            // recorded on the server with a fixed marker in place of a store order id.
            showProgressDialog();

            Date currentServerTime = new Date(new Date().getTime() + _timeLagWithServerTime);

            Log.i(_TAG, "currentServerTime calculated from device time = " + currentServerTime.toString());

            // The null check on _currentSession comes first, so the && stops before getStartTime
            // is called on null.
            if( (_currentSession != null) && (_currentSession.getStartTime().getTime() < currentServerTime.getTime() ) &&
                    (_currentSession.getEndTime().getTime()  > currentServerTime.getTime())
              )
            {
                //La session est en cours, le user paie un accès pour aujourd'hui
                buyOneDayAccess();
            }
            else{
                showSessionIsFinishRelativeLayout();
            }
        }
        else{
            createPurchaseInAPI("BYPASSINAPPBILLING");
        }
    }

    /**
     * Crée le purchase dans l'API
     */
    private void createPurchaseInAPI(String nexPayerTransactionId) {
        // The transaction number is either the store order id from a consumed purchase or the
        // bypass marker. The transaction date is device time, not adjusted by the lag.
        Purchase purchase = new Purchase();
        purchase.setTransactionDate(new Date());
        purchase.setPurchaseNo(nexPayerTransactionId);
        purchase.setUser(_userSharePrefs.getCurrentUser());

        PurchaseWebService purchaseWebService = new PurchaseWebService();
        purchaseWebService.createPurchaseAsync(purchase, _createPurchaseAsyncHandler);
    }

    //Calcule le temps restant avant la fin d'affichage de la question et lance le décompte
    private long initTimeLeftCountDown() {
        // Compares device time with the stored window, which is already in device time, and keeps
        // whole seconds, truncating. For example, an end at 10:05:00.000 and a current time of
        // 10:04:58.700 give 1300 ms, so 1 second. Outside the window, including before its start,
        // the value is 0. Without both bounds it only toasts and leaves the field and timer
        // unchanged.
        if(_currentQuestion != null && _currentQuestion.getDisplayStartTime() != null && _currentQuestion.getDisplayEndTime() != null){
            Log.i(_TAG, "Heure début question : " + _currentQuestion.getDisplayStartTime());
            Log.i(_TAG, "Heure fin question : " + _currentQuestion.getDisplayEndTime());

            Date currentDate = new Date();
            if( (currentDate.getTime() >= _currentQuestion.getDisplayStartTime().getTime()) && (currentDate.getTime() < _currentQuestion.getDisplayEndTime().getTime()) ){
                _timeLeftToAnswerInSeconds = (_currentQuestion.getDisplayEndTime().getTime() - currentDate.getTime() ) / 1000; //on convertie les milisecondes en seconds
                Log.i(_TAG, "Délais de réponse n'est pas encore atteint. : " + _timeLeftToAnswerInSeconds);
            }
            else{
                _timeLeftToAnswerInSeconds = 0;
                Log.i(_TAG, "Délais de réponse atteint. : " + _timeLeftToAnswerInSeconds);
            }
            // initCountDownTimer reads the field just set; at zero it asks the server for the next
            // question at once.
            initCountDownTimer();
        }
        else{
            popStatus("Aucune question n'est disponible pour le moment.", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
        }
        return _timeLeftToAnswerInSeconds;
    }

    /**
     * Met à jour chaque seconde les timers affichés, puis redemande une question à la fin du décompte
     */
    private void initCountDownTimer(){

        Log.i(_TAG, "Initialisation du countdown. _timeLeftToAnswerInSeconds = " + _timeLeftToAnswerInSeconds + " ( " + (_timeLeftToAnswerInSeconds / 60) + " min )");

        // The timer runs for the whole seconds left and ticks every 1000 ms. The dropped
        // sub-second part makes it finish slightly before the real window end.
        if(_timeLeftToAnswerInSeconds > 0){

            // Cancelling the old timer first keeps a single timer. Otherwise two would write the
            // same views, and each would call getNewQuestionFromServer when it finished.
            if(_timeLeftCountDownTimer != null) {
                _timeLeftCountDownTimer.cancel();
                _timeLeftCountDownTimer = null;
            }
            _timeLeftCountDownTimer = new CountDownTimer(_timeLeftToAnswerInSeconds  * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    _timeLeftTimerTextView.setText(QuestionDisplayTimeHelper.formatTimeLeftToString(millisUntilFinished));

                    //Mise à jour du timer du user
                    if(_currentQuestion.getUserEndTime() != null){
                        long millis = _currentQuestion.getUserEndTime().getTime() - _currentQuestion.getUserStartTime().getTime()  ;
                        _userTimerTextView.setText(QuestionDisplayTimeHelper.formatTimeLeftToString(millis));
                    }
                    else if(_currentQuestion.getUserStartTime() != null){
                        long millis = new Date().getTime() - _currentQuestion.getUserStartTime().getTime()  ;
                        _userTimerTextView.setText(QuestionDisplayTimeHelper.formatTimeLeftToString(millis));
                    }
                    else{
                        _userTimerTextView.setText(QuestionDisplayTimeHelper.formatTimeLeftToString(0));
                    }


                }

                public void onFinish() {
                    // When the window closes the server is asked again, which leads to the next
                    // question or to the finished or empty panel.
                    getNewQuestionFromServer();
                }

            };

            _timeLeftCountDownTimer.start();
        }
        else{
            //L'utilisateur peut recommencer à jouer immédiatement
            getNewQuestionFromServer();
        }
    }

    /**
     * Annule le compte à rebours si le fragment est mis en mode pause.
     */
    @Override
    public void onPause()
    {
        // Stops ticks and the end-of-window refetch while paused; onResume rebuilds the state from
        // the server.
        if (_timeLeftCountDownTimer != null) {
            _timeLeftCountDownTimer.cancel();
            _timeLeftCountDownTimer = null;
        }

        Log.i(_TAG, "PAUSING FRAGMENT, TIMER STOPPED");
        super.onPause();
    }


    /**
     * Permet d'initialiser l'API de paiement
     */
    private void initInAppPurchase() {

        Log.d(_TAG, "Creating IAB helper.");
        // Setup is asynchronous, so _isInAppSupported stays false until the listener below reports
        // success.
        _inAppPurchaseHelper = new IabHelper(getActivity(), ConfigFile.IN_APP_KEY);

		/*
		 * Log data.
		 */
        _inAppPurchaseHelper.enableDebugLogging(true);

		/*
		 * Set up an IabHelper.
		 */
        Log.d(_TAG, "Starting setup.");
        _inAppPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(_TAG, "Setup finished.");

                // On failure the flag stays false, so buyOneDayAccess later shows the
                // not-supported message.
                if (!result.isSuccess()) {
                    // On ne peut initialiser la puchase
                    popStatus("Problem setting up in-app billing: " + result, ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                    return;
                }

                // On vérifie si l'objet existe, peut être il est détruit prochainement.
                if (_inAppPurchaseHelper == null) {
                    return;
                }

                //Si on se rend ici _inAppPurchaseHelper est prêt
                popStatus("In app billing signed in correctly", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                _isInAppSupported = true;

            }
        });

    }



    /**
     * Launches the one-day-access purchase with _RC_REQUEST and the configured payload, which
     * verifyDeveloperPayload checks later. mPurchaseFinishedListener receives the outcome.
     */
    private void buyOneDayAccess(){
        Log.d(_TAG, "Buy One Day Access clicked.");

        if(_isInAppSupported){
            setWaitScreen(true);

            /*
             * On termine une éventuelle opération asynchrone en cours avant de lancer l'achat.
             */
            Log.d(_TAG, "Launching purchase flow.");
            if (_inAppPurchaseHelper != null) _inAppPurchaseHelper.flagEndAsync();

			/*
			 * Appel de la méthode launchPurchaseFlow qui commence le processus d'achat d'un accès d'un jour.
			 */
            _inAppPurchaseHelper.launchPurchaseFlow(getActivity(), ConfigFile.IN_APP_SKU_ONE_DAY_ACCESS, _RC_REQUEST, mPurchaseFinishedListener, ConfigFile.IN_APP_PAYLOAD_ONE_DAY_ACCESS);
        }
        else{
            // Closes the wait screen and always shows the not-supported message, whatever the
            // debug toast setting.
            setWaitScreen(false);
            popStatus(getActivity().getString(R.string.fragment_question_error_billing_service_not_supported_error), true);
        }
    }



    // Handles the response that we get once we make the purchase.
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result or a payload mismatch stops the flow and closes the wait dialog. A
        // one-day-access purchase is then consumed, and the consume listener records it on the
        // server.
        public void onIabPurchaseFinished(IabResult result, ca.melrilia.can24.helper.inapppurchase.utility.Purchase purchase) {
            Log.d(_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			/*
			 * Test si _inAppPurchaseHelper n'a pas été détruit.
			 */
            if (_inAppPurchaseHelper == null) return;

			/*
			 * Response de l'api de paiement
			 */
            if (result.isFailure()) {
                popStatus("Error purchasing: " + result, ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                setWaitScreen(false);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                popStatus("Error purchasing. Authenticity verification failed.", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                setWaitScreen(false);
                return;
            }

            Log.d(_TAG, "Purchase successful.");

            //Si cette puchase est utilisée pour acheter un accès d'un jour.
            if (purchase.getSku().equals(ConfigFile.IN_APP_SKU_ONE_DAY_ACCESS)) {
                popStatus("Purchase one day access. Starting one day access consumption.", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                Log.d(_TAG, "Purchase one day access. Starting one day access consumption.");

                _inAppPurchaseHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    /*
	 * Gère la réponse de l'appel de la méthode consumeAsync qui consomme le produit acheter
	 */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(ca.melrilia.can24.helper.inapppurchase.utility.Purchase purchase, IabResult result) {
            Log.d(_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			/*
			 * On test si l'objet de helper existe (ne pas se faire détruire)
			 */
            if (_inAppPurchaseHelper == null) return;

            // Only a successful consume records the purchase on the server, using the store order
            // id. The wait dialog stays open until _createPurchaseAsyncHandler closes it.
            if (result.isSuccess()) {
                Log.d(_TAG, "Consumption successful. Provisioning.");

                popStatus("Consumption successful. Provisioning.", ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                createPurchaseInAPI(purchase.getOrderId());
            } else {
                popStatus("Error while consuming: " + result, ConfigFile.DEBUG_TOAST_IS_ACTIVE);
                setWaitScreen(false);
            }
            Log.d(_TAG, "End consumption flow.");
        }
    };

    /**
     * Accepts the purchase only when its payload equals the one-day-access payload sent in
     * launchPurchaseFlow.
     */
    boolean verifyDeveloperPayload(ca.melrilia.can24.helper.inapppurchase.utility.Purchase p) {
        String payload = p.getDeveloperPayload();

            boolean verificationResult;
            if (payload.equals(ConfigFile.IN_APP_PAYLOAD_ONE_DAY_ACCESS)){
                Log.d(_TAG, "Le payload a été vérifié avec succès");
                verificationResult = true;
            } else{
                Log.e(_TAG, "Erreur lors de la vérification du payload");
                verificationResult = false;
            }

        return verificationResult;
    }


    /**
     * Shows a long toast only when isVisible is true. Most callers pass the debug flag, so their
     * messages stay silent when debug toasts are off.
     */
    private void popStatus(String msg, boolean isVisible){
        if(isVisible)
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * true opens a fresh progress dialog through showProgressDialog; false dismisses the current
     * one if it is showing.
     */
    private void setWaitScreen(boolean isVisible){
        if(!isVisible){
            if(_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
        }
        else{
            showProgressDialog();
        }
    }


     //Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the billing helper first and reach the superclass only if the helper does
        // not handle them. When the helper is already null, nothing is forwarded.
        Log.d(_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (_inAppPurchaseHelper != null) {
            if (!_inAppPurchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so defer to super
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(_TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }
}
