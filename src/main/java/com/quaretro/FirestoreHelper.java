/*
 * Builds Firestore collection, document and query references for chats, patient timelines, doctor
 * last-read entries, hospitals and patient history sections. All of them come from the one
 * FirebaseFirestore handle held by the singleton. Each method only assembles a path or a query
 * description, and nothing is read or written until the caller calls get or attaches a listener on
 * the result. Patient and doctor ids arrive as long and become document ids through
 * String.valueOf. Sales chats reuse the chat id with "_sales" appended.
 */
package com.quaretro;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

/**
 * Process-wide singleton created eagerly when the class is first used. The Firestore handle is
 * taken from QuareTro.firebaseApp at that moment and never replaced, so that app must be set
 * up before this class is first touched.
 */
public class FirestoreHelper {

    /**
     * Path segment names shared by the builders below; changing one moves every path that uses it.
     */
    public static final String COLLECTION_CC = "connected_care";
    public static final String COLLECTION_PATIENTS = "patients";
    public static final String COLLECTION_DOCTORS = "doctors";
    public static final String COLLECTION_HOSPITAL = "hospital_defined";
    public static final String COLLECTION_TIMELINE = "timeline";
    public static final String COLLECTION_MESSAGES = "messages";
    public static final String COLLECTION_REPORTS = "reports";
    public static final String COLLECTION_LAST_MESSAGE = "last_message";
    public static final String COLLECTION_LAST_READ = "last_read";
    public static final String COLLECTION_USER = "user_defined";
    public static final String COLLECTION_MH = "medical_history";
    public static final String COLLECTION_FH = "family_history";
    public static final String COLLECTION_GH = "gynaec_history";
    public static final String COLLECTION_PH = "pregnancy_history";
    private static final String TAG = "FirestoreHelper";
    /**
     * Assigned during class initialisation, which the JVM runs once, so getInstance needs no
     * locking.
     */
    private static FirestoreHelper instance = new FirestoreHelper();
    private FirebaseFirestore mFireStore;

    private FirestoreHelper() {
        if (mFireStore == null) {
            mFireStore = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        }
    }

    public static FirestoreHelper getInstance() {
        return instance;
    }

    /**
     * Messages under connected_care/{chatId}/messages, ascending by created_at; in an ordered
     * query Firestore leaves out documents that lack that field.
     */
    public Query getChatMessages(String chatId) {
        return mFireStore.collection(COLLECTION_CC)
                .document(chatId)
                .collection(COLLECTION_MESSAGES)
                .orderBy("created_at");
    }

    /**
     * Same as getChatMessages but on the sales document: chatId "abc" reads
     * connected_care/abc_sales/messages.
     */
    public Query getSalesChatMessages(String chatId) {
        return mFireStore.collection(COLLECTION_CC)
                .document(chatId+"_sales")
                .collection(COLLECTION_MESSAGES)
                .orderBy("created_at");
    }

    /**
     * For patientId 42 the path is patients/42/timeline/hospital_defined/events;
     * getpathForEventReports builds the identical reference.
     */
    public CollectionReference getTimelineForPatientFromFireStore(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS)
                .document(String.valueOf(patientId))
                .collection(COLLECTION_TIMELINE)
                .document(COLLECTION_HOSPITAL)
                .collection("events");
    }
    /**
     * The same events collection as above, sorted ascending by timestamp.
     */
    public Query getTimelineForPatientFromFireStoreOrdered(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS)
                .document(String.valueOf(patientId))
                .collection(COLLECTION_TIMELINE)
                .document(COLLECTION_HOSPITAL)
                .collection("events").orderBy("timestamp");

    }

    /**
     * getpathForChat and getpathForChatId return the same reference: the unsorted counterpart of
     * getChatMessages.
     */
    public CollectionReference getpathForChat(String chatId) {
        return mFireStore.collection(COLLECTION_CC)
                .document(chatId)
                .collection(COLLECTION_MESSAGES);
    }

    public CollectionReference getpathForChatId(String chatId) {
        return mFireStore.collection(COLLECTION_CC)
                .document(chatId)
                .collection(COLLECTION_MESSAGES);
    }
    public CollectionReference getpathForSalesChat(String chatId) {
        return mFireStore.collection(COLLECTION_CC)
                .document(chatId+"_sales")
                .collection(COLLECTION_MESSAGES);
    }
    /**
     * This method and the CareGroup and SalesGroup variants below all resolve to
     * doctors/{doctorId}/last_read; the variants do not separate their data by path.
     */
    public CollectionReference getpathForChatLastRead( long doctorId) {
        return mFireStore.collection(COLLECTION_DOCTORS)
                .document(String.valueOf(doctorId))
                .collection(COLLECTION_LAST_READ);
    }

    /**
     * Returns the chat document itself rather than its messages, so fields stored on it can be
     * read or listened to directly.
     */
    public DocumentReference getpathForLastChatMessage( String chatId) {
        return mFireStore.collection(COLLECTION_CC)
                .document(chatId);
    }
    public CollectionReference getpathForChatLastReadCareGroup( long doctorId) {
        return mFireStore.collection(COLLECTION_DOCTORS)
                .document(String.valueOf(doctorId))
                .collection(COLLECTION_LAST_READ);
    }
    public CollectionReference getpathForChatLastReadSalesGroup( long doctorId) {
        return mFireStore.collection(COLLECTION_DOCTORS)
                .document(String.valueOf(doctorId))
                .collection(COLLECTION_LAST_READ);
    }
    /**
     * Sales counterpart of getpathForLastChatMessage, pointing at the document whose id ends in
     * "_sales".
     */
    public DocumentReference getpathForLastChatMessageSalesGroup(String chatId) {
        return mFireStore.collection(COLLECTION_CC)
                .document(chatId+"_sales");
    }

    public CollectionReference getpathForEventReports( long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS)
                .document(String.valueOf(patientId))
                .collection(COLLECTION_TIMELINE)
                .document(COLLECTION_HOSPITAL)
                .collection("events");
    }

    /**
     * Finds chats of the given hospital whose cp_list map marks the patient as true: for patientId
     * 42 the second filter is on the field path cp_list.42. The collection is named by a literal
     * equal to COLLECTION_CC.
     */
    public Query getChatId( long hospitalId ,long patientId){
     return    mFireStore.collection("connected_care").whereEqualTo("hospital_id", hospitalId)
                .whereEqualTo("cp_list."+patientId, true);
    }

    /**
     * Messages whose messageTime is at most the given value, returned sorted by created_at.
     */
    public Query getChatForRemovedUser(String chatId, long messageTime){
        return mFireStore.collection(COLLECTION_CC).document(chatId).collection(COLLECTION_MESSAGES)
                .whereLessThanOrEqualTo("messageTime",messageTime)
                .orderBy("created_at");
    }

    /**
     * Patients are matched by their user_id field here, not by document id.
     */
    public Query getPatientInfo( long userId) {
        return mFireStore.collection(COLLECTION_PATIENTS).whereEqualTo("user_id",userId);
    }

    /**
     * The hospitals collection is named by a literal rather than a constant above and is filtered
     * by hospital_group_id.
     */
    public Query getHospitalList(long hospitalGroupId){
        return mFireStore.collection("hospitals").whereEqualTo("hospital_group_id",hospitalGroupId);
    }

    /**
     * Returns the whole patients/{patientid} document, the same document that the timeline and
     * history paths hang from.
     */
    public DocumentReference getSupportChatLine(long patientid){
        return mFireStore.collection("patients").document(String.valueOf(patientid));
    }
    public CollectionReference getConditions(){
        return mFireStore.collection("medical_conditions");
    }

    /**
     * These top-level history collections are separate from the per-patient subcollections of the
     * same name built below.
     */
    public Query getMhFromFireStore() {
        return mFireStore.collection(COLLECTION_MH);
    }
    public Query getMhForPatientFromFireStore(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_MH);
    }
    /**
     * The patient's latest medical-history entry: descending by date_modified and limited to one,
     * so the result is empty when no document there has date_modified.
     */
    public Query getMhForPatientFromFireStoreOrdered(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_MH).orderBy("date_modified", Query.Direction.DESCENDING).limit(1);
    }

    public Query getFhFromFireStore() {
        return mFireStore.collection(COLLECTION_FH);
    }

    public Query getFhForPatientFromFireStore(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_FH);
    }
    /**
     * The same latest-one pattern, applied to family history.
     */
    public Query getFhForPatientFromFireStoreOrdered(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_FH).orderBy("date_modified", Query.Direction.DESCENDING).limit(1);
    }

    public Query getGhForPatientFromFireStore(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_GH);
    }

    /**
     * The same latest-one pattern, applied to gynaec history.
     */
    public Query getGhForPatientFromFireStoreOrdered(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_GH).orderBy("date_modified", Query.Direction.DESCENDING).limit(1);
    }

    /**
     * Returns the pregnancy-history collection with no sort and no limit; the sorted query is
     * getPhForPatientFromFireStore below.
     */
    public CollectionReference getPhForPatientFromFireStoreOrdered(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_PH);
    }
    /**
     * Returns up to 50 pregnancy-history entries, highest pregnancy_num first.
     */
    public Query getPhForPatientFromFireStore(long patientId) {
        return mFireStore.collection(COLLECTION_PATIENTS).document(String.valueOf(patientId)).collection(COLLECTION_PH).orderBy("pregnancy_num", Query.Direction.DESCENDING).limit(50);
    }

}
